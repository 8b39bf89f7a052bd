/*
 * The kinds a help line can take; HelpLine.bullet tests for Bullet.
 */
package com.ralrazo.help

enum class HelpLineKind { Paragraph, Bullet, Question, Picture }

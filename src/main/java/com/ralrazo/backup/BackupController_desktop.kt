/*
 * Supplies the desktop BackupController, which is always NoOpBackupController.
 */
package com.ralrazo.backup

fun platformBackupController(): BackupController = NoOpBackupController

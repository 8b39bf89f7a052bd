/*
 * Model runner whose predict is what CodeGenerator calls, expecting a list of candidate DSL
 * strings. CodeGenerator tries them in list order. load, generate and generateRaw share the
 * text-in, text-out shape, and close has an empty body.
 */
package com.ralrazo.seq2seq

class ModelRunner(
    context: Any?,
    assetDir: String = "onnx_parts_quantized",
    taskPrefix: String = "convert to rule: ",
    maxOutputLength: Int = 96,
) {

    fun load(modelPath: String) {
        throw NotImplementedError("ModelRunner is not yet implemented for the desktop")
    }

    fun predict(inputText: String): List<String> {
        throw NotImplementedError("ModelRunner is not yet implemented for the desktop")
    }

    fun generate(inputText: String): String {
        throw NotImplementedError("ModelRunner is not yet implemented for the desktop")
    }

    fun generateRaw(inputText: String): String {
        throw NotImplementedError("ModelRunner is not yet implemented for the desktop")
    }

    fun close() {
    }
}

package com.ralrazo.about

import obnotor.composeapp.generated.resources.Res
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * 模型署名数据：所用 AI 模型的 credit 行 [ModelCredit] 结构化清单，
 * 取自捆绑资源 `files/model_credits.json`（`{ "credits": [ ... ] }`）。
 *
 * KMP：kotlinx-serialization + `Res.readBytes`（与 [ThirdPartyLibraries] 同套路）；逻辑层不碰 Compose/平台 API。
 */
object ModelCredits {

    private const val RESOURCE_PATH = "files/model_credits.json"

    /**
     * Unknown keys are ignored, so extra fields in the file or in its entries don't make decoding
     * throw.
     */
    private val json = Json {
        ignoreUnknownKeys = true
    }

    /**
     * 从 [RESOURCE_PATH] 加载模型 credit 清单，保持文件中的顺序。
     * 捆绑资源缺失 / 格式错误时抛，caller 须提供 fallback。
     */
    suspend fun load(): List<ModelCredit> {
        val bytes = Res.readBytes(RESOURCE_PATH)
        // decodeToString reads the bytes as UTF-8 and replaces malformed sequences instead of
        // throwing.
        return parse(bytes.decodeToString())
    }

    /**
     * `model_credits.json` 的 wire 形状。
     * 缺失 `credits` key 时按空清单处理。
     */
    @Serializable
    private data class ExportedFile(
        val credits: List<ModelCredit> = emptyList(),
    )

    /** 解析 `model_credits.json` 文本，未知 key 被忽略。 */
    internal fun parse(text: String): List<ModelCredit> = json.decodeFromString<ExportedFile>(text).credits
}

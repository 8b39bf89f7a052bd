package com.ralrazo.about

import obnotor.composeapp.generated.resources.Res
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * **第三方库致谢** 数据：读取捆绑的 AboutLibraries 导出文件
 * `composeResources/files/aboutlibraries.json`（`{ "libraries": [...], "licenses": {...} }`）。
 *
 * KMP：kotlinx-serialization + `Res.readBytes`；逻辑层不碰 Compose/平台 API。
 */
object ThirdPartyLibraries {

    private const val RESOURCE_PATH = "files/aboutlibraries.json"

    private val json = Json {
        // The export has many more fields than the wire classes declare. Without this flag, every
        // one of those keys would throw.
        ignoreUnknownKeys = true
    }

    /**
     * 从 [RESOURCE_PATH] 加载致谢表，每个库附带其许可证（名字 + 可选 URL），
     * 按库名（不区分大小写）升序排列。
     * 捆绑资源缺失 或 格式错误 时抛；caller 须提供 fallback。
     */
    suspend fun load(): List<ThirdPartyLibrary> {
        val bytes = Res.readBytes(RESOURCE_PATH)
        return parse(bytes.decodeToString())
    }

    /**
     * 解析 与 [load] 相同的 AboutLibraries 导出文件。
     * 缺省的顶层 `libraries` / `licenses` 按空处理。
     */
    internal fun parse(text: String): List<ThirdPartyLibrary> {
        val exported = json.decodeFromString<ExportedFile>(text)
        // sortedBy is stable, so names that match after lowercase keep their file order. A library
        // whose name and uniqueId are both blank sorts first as "".
        return exported.libraries
            .map { exportedLib -> exportedLib.toModel(exported.licenses) }
            // 按 name 排序（toModel 已处理空 name 回退到 uniqueId）。
            .sortedBy { logicalName -> logicalName.name.lowercase() }
    }

    /** 顶层 aboutlibraries.json wire 文档：libraries + 以 hash 为键的共享 licenses。 */
    @Serializable
    private data class ExportedFile(
        val libraries: List<ExportedLibrary> = emptyList(),
        val licenses: Map<String, ExportedLicence> = emptyMap(),
    )

    /**
     * 单个 库 wire 条目：[uniqueId] 为库坐标；optional [website] 为官方页。
     */
    @Serializable
    private data class ExportedLibrary(
        val uniqueId: String = "",
        val name: String = "",
        /**
         * 构建期 artifact 版本（`artifactVersion`），如 `"1.6.2"`。
         * 空白或缺省 → null → caller 只显示名字。
         */
        val artifactVersion: String? = null,
        val website: String? = null,
        /** 指向 [ExportedFile.licenses] 的许可证 hash 键。 */
        @SerialName("licenses")
        val licenceHashes: List<String> = emptyList(),
    )

    /** 许可证 hash 键 → 人类可读条目。 */
    @Serializable
    private data class ExportedLicence(
        val name: String = "",
        val url: String? = null,
    )

    // 在 licences 中找不到的 hash 被跳过；空白 name 回退到 uniqueId，空白 version / website 变为 null。
    private fun ExportedLibrary.toModel(licences: Map<String, ExportedLicence>): ThirdPartyLibrary {
        /**
         * A blank name falls back to uniqueId, which may itself be empty.
         */
        val logicalName = name.ifBlank { uniqueId }
        // 空白版本号视为没有版本号。
        val logicalArtifactVersion = artifactVersion?.takeIf { v -> v.isNotBlank() }
        /**
         * Licences keep the order of licenceHashes. A hash missing from the shared map is dropped,
         * and a repeated hash gives a repeated entry.
         */
        val logicalLicences = licenceHashes.mapNotNull { hash -> licences[hash]?.toModel(hash) }
        /**
         * The arguments are positional, so their order must match the ThirdPartyLibrary
         * constructor.
         */
        return ThirdPartyLibrary(
            uniqueId,
            logicalName,
            logicalArtifactVersion,
            logicalLicences,
            website?.takeIf { it.isNotBlank() },
        )
    }

    // 空白 name 回退到 hash；空白 url 变为 null，只显示名字。
    private fun ExportedLicence.toModel(hash: String): Licence = Licence(
        name.ifBlank { hash },
        url?.takeIf { it.isNotBlank() },
        hash,
    )
}

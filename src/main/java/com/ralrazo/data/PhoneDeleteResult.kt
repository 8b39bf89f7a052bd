package com.ralrazo.data

/** Результат попытки удаления на устройстве. */
enum class PhoneDeleteResult {
    /** Удалено. */
    Done,

    /** Нет разрешения на запись. */
    NeedsPermission,

    /** Удалить не удалось. */
    Failed,
}

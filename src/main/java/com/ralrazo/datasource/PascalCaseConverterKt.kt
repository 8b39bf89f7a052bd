package com.ralrazo.datasource

/**
 * Converts a string to PascalCase format.
 * Removes all spaces and special characters, ensuring no empty spaces remain.
 * 
 * @param input The input string to convert
 * @return The PascalCase formatted string
 */
fun toPascalCase(input: String): String {
    // Punctuation is removed before splitting, so it never starts a new word: "my work-items"
    // becomes "MyWorkitems". Underscores count as word characters and stay. Only the first letter
    // is raised; the rest keep their case.
    return input
        .replace(Regex("[^\\w\\s]"), "") // Remove special characters (keep word characters and whitespace)
        .split(Regex("\\s+")) // Split on whitespace
        .filter { it.isNotEmpty() } // Remove empty strings
        .joinToString("") { word ->
            // Capitalize first letter of each word and concatenate
            if (word.isNotEmpty()) {
                word.substring(0, 1).uppercase() + word.substring(1)
            } else {
                word
            }
        }
}

/**
 * Validates a category name according to our rules:
 * - Cannot be empty
 * - Must not start with a digit
 * 
 * @param category The category name to validate
 * @return true if valid, false otherwise
 */
fun isValidCategory(category: String): Boolean {
    if (category.isEmpty()) return false
    
    // Must not start with a digit
    val firstChar = category.firstOrNull() ?: return false
    // Only the first character is checked; later characters are not restricted.
    if (firstChar.isDigit()) return false
    
    return true
}

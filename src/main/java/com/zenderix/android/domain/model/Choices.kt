/*
 * Fixed option tables for languages and tones, each mapping a key to a display label.
 */
package com.zenderix.android.domain.model

object Choices {
    /**
     * linkedMapOf keeps insertion order, so iteration yields the languages exactly as written,
     * with pidgin first.
     */
    val languages = linkedMapOf("pidgin" to "Nigerian Pidgin", "english" to "English", "yoruba" to "Yoruba", "igbo" to "Igbo", "hausa" to "Hausa", "french" to "French", "chinese" to "Mandarin Chinese", "arabic" to "Arabic", "spanish" to "Spanish", "portuguese" to "Portuguese", "swahili" to "Swahili", "english_gb" to "GB English (British)", "hindi" to "Hindi", "bengali" to "Bengali", "russian" to "Russian", "urdu" to "Urdu", "indonesian" to "Indonesian", "german" to "German", "japanese" to "Japanese", "marathi" to "Marathi", "telugu" to "Telugu", "turkish" to "Turkish", "tamil" to "Tamil", "cantonese" to "Cantonese", "english_us" to "American English", "korean" to "Korean")
    /**
     * associateWith keeps list order, and each label is the key with its first character
     * title-cased, so "humorous" maps to "Humorous".
     */
    val tones = listOf("humorous", "cultural", "afrocentric", "formal", "supportive", "motivational", "celebratory", "bold", "funny", "pidgin", "politics", "entertainment", "tech", "education", "inspiration", "sports", "business", "lifestyle", "islam", "christianity").associateWith { it.replaceFirstChar(Char::titlecase) }
}

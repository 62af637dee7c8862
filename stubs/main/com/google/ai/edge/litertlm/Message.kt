/* Stand-in for LiteRT-LM's Message, Contents and Content: text and image parts of one turn. */
package com.google.ai.edge.litertlm

class Message private constructor(val role: String, val contents: Contents) {
    companion object {
        fun user(text: String) = Message("user", Contents.of(text))
        fun model(text: String) = Message("model", Contents.of(text))
    }
}

class Contents private constructor(val contents: List<Content>) {
    companion object {
        fun of(text: String) = Contents(listOf(Content.Text(text)))
        fun of(contents: List<Content>) = Contents(contents)
    }
}

sealed class Content {
    class Text(val text: String) : Content()
    class ImageFile(val absolutePath: String) : Content()
}

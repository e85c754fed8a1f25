package app.endpoint.client

// The obfuscator's string runtime, under the names the package calls. The package's texts are hidden: every
// call passes "" for the encoded text, and these decode nothing: each gives back the text it is given.

object StringDecoder {
    @JvmStatic
    fun decode(text: String, vararg keys: Char): String = text

    @JvmStatic
    fun decodePair(text: String, first: Char, second: Char): String = text

    @JvmStatic
    fun decodeTriple(text: String, first: Char, second: Char, third: Char): String = text
}

object StringDecryptor {
    @JvmStatic
    fun decrypt(text: String, vararg keys: Char): String = text
}

// The key holders: their values are part of what is hidden.
object CharKeyOne { @JvmStatic fun key(): Int = 0 }
object CharKeyTwo { @JvmStatic fun key(): Int = 0 }
object CharKeyThree { @JvmStatic fun key(): Int = 0 }
object CharKeyFour { @JvmStatic fun key(): Int = 0 }
object FirstKeyMask { @JvmStatic fun value(): Int = 0 }
object SecondKeyMask { @JvmStatic fun value(): Int = 0 }
object ThirdKeyMask { @JvmStatic fun value(): Int = 0 }
object FourthKeyMask { @JvmStatic fun value(): Int = 0 }
object PrimaryCharKey { @JvmStatic fun value(): Int = 0 }
object SecondaryCharKey { @JvmStatic fun value(): Int = 0 }
object TertiaryCharKey { @JvmStatic fun value(): Int = 0 }
object QuaternaryCharKey { @JvmStatic fun value(): Int = 0 }

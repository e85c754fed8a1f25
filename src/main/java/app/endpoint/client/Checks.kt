/*
 * Small helpers for null checks, predicate-based requirements and equality branching, plus one
 * that digests a sequence of values. The require-style helpers return the checked value on success
 * and otherwise call a failure lambda typed Nothing, so that lambda must throw rather than return,
 * and callers can chain on the non-null result.
 */
package app.endpoint.client

import java.security.MessageDigest
import java.util.Base64

typealias ScopeProvider<T> = () -> T

fun <T> singletonIterable(value: T): Iterable<T> = listOf(value)

inline fun <reified T> objectClassName(): String = T::class.java.simpleName

fun <T> arrayContains(value: T, vararg values: T): Boolean = values.contains(value)

fun isNull(value: Any?): Boolean = value == null

fun isNotNull(value: Any?): Boolean = value != null

/**
 * A null value fails before the predicate runs, so the predicate only sees non-null values; the
 * default predicate accepts any non-null value.
 */
fun <T> requireSatisfies(
    value: T?,
    predicate: (T) -> Boolean = { true },
    onFailure: () -> Nothing
): T = value.takeIf { it != null && predicate(it) } ?: onFailure()

fun <T> T?.requireMatchesOrElse(
    predicate: (T) -> Boolean = { true },
    onFailure: () -> Nothing
): T = takeIf { it != null && predicate(it) } ?: run {
    onFailure()
}

// Booleans must be true; any other value must be an instance of T.
inline fun <reified T> requireNotFalse(value: T, onFailure: () -> Nothing): T = when (value) {
    is Boolean -> if (value) value as T else onFailure()
    else -> if (value is T) value else onFailure()
}

fun requireTrue(value: Boolean, onFailure: () -> Nothing): Boolean =
    if (value) value else onFailure()

/**
 * The provider is invoked exactly once, and its result is returned only when true.
 */
fun requireTrueFrom(scope: ScopeProvider<Boolean>, onFailure: () -> Nothing): Boolean = with(scope()) {
    return@with if (this) this else onFailure()
}

fun <T, U> pairIfMatches(
    value: T?,
    other: U?,
    predicate: (T, U) -> Boolean = { _, _ -> true },
    onFailure: () -> Nothing
): Pair<T, U> = if (value != null && other != null && predicate(value, other)) value to other else onFailure()

// Pulls values from the provider until it returns null.
fun <T : Any> forEachLazy(block: ScopeProvider<T?>, action: (T) -> Unit) = generateSequence { block() }.forEach(action)

fun <T> withReceiver(block: ScopeReceiver.() -> T): T = ScopeReceiver().use(block)

@Suppress("UNCHECKED_CAST")
fun <T, U : T> ifEqualThen(a: T, b: U, block: (U) -> Unit) { if (a == b) block(a as U) }

fun <T, U : T> ifNotEqual(a: T?, b: U?, block: (T?) -> Unit) { if (a != b) block(a) }

fun isNullOrEmpty(text: CharSequence?): Boolean = text == null || text.isEmpty()

/**
 * Each element's bytes feed one SHA-256 digest in iteration order, and the Base64 output encodes
 * the 32-byte digest rather than the raw bytes; an empty source yields the digest of no input.
 */
fun <T> base64EncodeAll(source: Iterable<T>, encoder: (T) -> ByteArray): String = MessageDigest.getInstance("SHA-256").let { buffer ->
    source.forEach {
        val bytes = encoder(it)
        buffer.update(bytes, 0, bytes.size)
    }
    Base64.getEncoder().encodeToString(buffer.digest())
}

fun simpleClassName(value: Any): String = value::class.java.simpleName

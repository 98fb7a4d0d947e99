/*
 * Stand-in for the script runtime's value types (package io.dcloud.uts): objects, arrays, maps,
 * callbacks, promises, JSON and console, with the members the modules call.
 */
package io.dcloud.uts

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import java.lang.reflect.Modifier

annotation class JsonNotNull

open class UTSObject

open class UTSJSONObject

open class UTSArray<T> : ArrayList<T>()

fun <T> _uA(vararg items: T): UTSArray<T> {
	val array = UTSArray<T>()
	array.addAll(items)
	return array
}

/** A script-side function handed to native code. */
open class UTSCallback(private val function: (Array<out Any?>) -> Any?) {
	open operator fun invoke(vararg args: Any?): Any? = function(args)
}

fun numberEquals(a: Number, b: Number): Boolean = a.toDouble() == b.toDouble()

/** Built from [key, value] pairs; number keys compare by value, as in script. */
class Map<K, V>(entries: UTSArray<out UTSArray<*>>) {
	// Entries are fixed at construction: only get exists here, while a script Map also offers set,
	// has, delete and size.
	private val pairs = entries.map { Pair(it[0], it[1]) }

	@Suppress("UNCHECKED_CAST")
	operator fun get(key: K): V? {
		val pair = pairs.firstOrNull { (k, _) -> if (k is Number && key is Number) numberEquals(k, key) else k == key }
		return pair?.second as V?
	}
}

object Math {
	/**
	 * A NaN argument yields whichever operand the comparison falls through to, unlike JavaScript's
	 * Math.max and Math.min, which return NaN.
	 */
	fun max(a: Number, b: Number): Number = if (a.toDouble() >= b.toDouble()) a else b
	fun min(a: Number, b: Number): Number = if (a.toDouble() <= b.toDouble()) a else b
}

object console {
	fun log(vararg args: Any?) = println(args.joinToString(" "))
	fun error(vararg args: Any?) = System.err.println(args.joinToString(" "))
}

/** Runs its executor at once, as a script promise does. */
class UTSPromise<T>(executor: (resolve: (T) -> Unit, reject: (Any?) -> Unit) -> Unit) {
	internal val deferred = CompletableDeferred<T>()

	init {
		try {
			executor({ deferred.complete(it) }, { deferred.completeExceptionally(it as? Throwable ?: Exception(it.toString())) })
		} catch (error: Throwable) {
			deferred.completeExceptionally(error)
		}
	}
}

fun <T> UTSPromise<T>.toDeferred(): Deferred<T> = deferred

object JSON {
	/** An object's fields in declaration order; whole numbers stay whole, nulls are kept, functions left out. */
	fun stringify(value: Any?): String = StringBuilder().also { write(it, value) }.toString()

	private fun write(out: StringBuilder, value: Any?) {
		when (value) {
			null -> out.append("null")
			is String -> quote(out, value)
			is Boolean -> out.append(value)
			is Number -> out.append(number(value))
			is kotlin.collections.Map<*, *> -> writeObject(out, value.entries.map { Pair(it.key.toString(), it.value) })
			is Iterable<*> -> {
				out.append('[')
				value.forEachIndexed { index, item ->
					if (index > 0) out.append(',')
					write(out, item)
				}
				out.append(']')
			}
			else -> writeObject(out, fields(value))
		}
	}

	private fun writeObject(out: StringBuilder, entries: List<Pair<String, Any?>>) {
		out.append('{')
		entries.filter { it.second !is Function<*> }.forEachIndexed { index, (name, item) ->
			if (index > 0) out.append(',')
			quote(out, name)
			out.append(':')
			write(out, item)
		}
		out.append('}')
	}

	private fun fields(value: Any): List<Pair<String, Any?>> {
		val classes = generateSequence<Class<*>>(value.javaClass) { it.superclass }
			.takeWhile { it != Any::class.java && it != UTSObject::class.java && it != UTSJSONObject::class.java }
		return classes.toList().reversed().flatMap { type ->
			type.declaredFields.filter { !Modifier.isStatic(it.modifiers) && !it.isSynthetic && !it.name.contains('$') }
				.map { field ->
					field.isAccessible = true
					Pair(field.name, field.get(value))
				}
		}
	}

	private fun quote(out: StringBuilder, text: String) {
		out.append('"')
		for (char in text) {
			when {
				char == '"' || char == '\\' -> out.append('\\').append(char)
				char == '\n' -> out.append("\\n")
				char < ' ' -> out.append(String.format("\\u%04x", char.code))
				else -> out.append(char)
			}
		}
		out.append('"')
	}

	private fun number(value: Number): String {
		val double = value.toDouble()
		if (double.isNaN() || double.isInfinite()) return "null"
		if (double == kotlin.math.floor(double) && kotlin.math.abs(double) < 1e15) return double.toLong().toString()
		return double.toString()
	}
}

package renlera.java;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The members already loaded, by symbol and by (class, name or descriptor)
 */
final class CachedMembers<T> {
	private final ConcurrentHashMap<String, T> bySymbol = new ConcurrentHashMap<>();
	private final ConcurrentHashMap<Class<?>, ConcurrentHashMap<String, T>> byClass = new ConcurrentHashMap<>();

	T findMember(String symbol) {
		return bySymbol.get(symbol);
	}

	void saveMember(String symbol, T member) {
		bySymbol.putIfAbsent(symbol, member);
	}

	T findMember(Class<?> clazz, String name) {
		ConcurrentHashMap<String, T> members = byClass.get(clazz);
		return members == null ? null : members.get(name);
	}

	void saveMember(Class<?> clazz, String name, T member) {
		byClass.computeIfAbsent(clazz, key -> new ConcurrentHashMap<>()).putIfAbsent(name, member);
	}
}

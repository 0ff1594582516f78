package renlera.java;

import valvirel.core.Packages;
import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.utils.ClassSlashName;
import valvirel.core.utils.FieldAccess;

/**
 * The ARMR interface to the Java fields.
 * This interface is used by the ARMR part of the system to access the Java fields.
 *
 * @see JavaMethod
 */
public abstract class JavaField {
	/**
	 * Cache of resolved accessors, keyed either by symbol or by class and field name. Whatever is
	 * saved stays, including NO_ACCESS, so a lookup that failed once keeps failing for that key.
	 */
	private static CachedMembers<JavaField> cachedFields = new CachedMembers<>();

	/**
	 * Returns the field interface for loading and storing data.
	 *
	 * @param symbol the field symbol
	 * @return the interface of the field, never {@code null}
	 */
	public static JavaField load(String symbol) {
		// Returns the shared NO_ACCESS instead of null so the "never null" contract holds and
		// callers need no null check.
		if (symbol == null)
			return NO_ACCESS;

		// The symbol is the class name in slash form, then a dot, then the field, e.g.
		// "java/lang/String.value" gives the class part "java/lang/String". The class part must
		// use slashes, because a dotted class name would be cut at its first package dot.
		int dotIndex = symbol.indexOf('.');
		// A symbol without a dot, one matched by isObnonexPackageInt, or a member of one of the
		// character sequence classes is refused before the cache is consulted. Refused symbols are
		// therefore never cached.
		if (dotIndex == -1
				|| Packages.isObnonexPackageInt(symbol)
				|| JavaMethod.TAINTED_CLASS_NAMES.containsSlashName(symbol.substring(0, dotIndex)))
			return NO_ACCESS;

		JavaField access = cachedFields.findMember(symbol);
		if (access == null) {
			// Uses the current code implementation loader, or else the caller's loader. If neither
			// exists, NO_ACCESS is cached for this symbol and every later call returns it, even
			// once a loader becomes available.
			ClassLoader loader = JavaMethod.getClassLoader();
			access = (loader == null) ? NO_ACCESS : new JavaFieldImpl(loader, symbol);
			cachedFields.saveMember(symbol, access);
		}

		return access;
	}


	/**
	 * Returns the field interface for loading and storing data.
	 *
	 * @param clazz the class containing the field
	 * @param fieldName the field name
	 * @return the interface of the field, never {@code null}
	 */
	public static JavaField load(Class<?> clazz, String fieldName) {
		// Same refusals as the symbol form, but the class is already resolved, so no loader lookup
		// is needed. The package check here sees the dotted name from getName().
		if (clazz == null
				|| fieldName == null
				|| Packages.isObnonexPackageInt(clazz.getName())
				|| JavaMethod.TAINTED_CLASSES.contains(clazz))
			return NO_ACCESS;

		// Keyed by class and name, separately from the symbol keys, so the same field loaded both
		// ways can have two cached entries.
		JavaField access = cachedFields.findMember(clazz, fieldName);
		if (access == null) {
			access = new JavaFieldImpl(clazz, fieldName);
			cachedFields.saveMember(clazz, fieldName, access);
		}

		return access;
	}


	/**
	 * Returns {@code true} if the current execution mode supports read operations for this field.
	 */
	public abstract boolean isReadSupported();

	/**
	 * Returns {@code true} if the current execution mode supports write operations for this field.
	 */
	public abstract boolean isWriteSupported();


	/**
	 * Reads a static field value.
	 * This method fails if the field is not static.
	 */
	public abstract boolean readBoolean();

	/**
	 * Reads an instance field value.
	 */
	public abstract boolean readBoolean(Object ref);


	/**
	 * Reads a static field value.
	 * This method fails if the field is not static.
	 */
	public abstract byte readByte();

	/**
	 * Reads an instance field value.
	 */
	public abstract byte readByte(Object ref);


	/**
	 * Reads a static field value.
	 * This method fails if the field is not static.
	 */
	public abstract double readDouble();

	/**
	 * Reads an instance field value.
	 */
	public abstract double readDouble(Object ref);


	/**
	 * Reads a static field value.
	 * This method fails if the field is not static.
	 */
	public abstract char readChar();

	/**
	 * Reads an instance field value.
	 */
	public abstract char readChar(Object ref);


	/**
	 * Reads a static field value.
	 * This method fails if the field is not static.
	 */
	public abstract short readShort();

	/**
	 * Reads an instance field value.
	 */
	public abstract short readShort(Object ref);


	/**
	 * Reads a static field value.
	 * This method fails if the field is not static.
	 */
	public abstract int readInt();

	/**
	 * Reads an instance field value.
	 */
	public abstract int readInt(Object ref);


	/**
	 * Reads a static field value.
	 * This method fails if the field is not static.
	 */
	public abstract float readFloat();

	/**
	 * Reads an instance field value.
	 */
	public abstract float readFloat(Object ref);


	/**
	 * Reads a static field value.
	 * This method fails if the field is not static.
	 */
	public abstract long readLong();

	/**
	 * Reads an instance field value.
	 */
	public abstract long readLong(Object ref);


	/**
	 * Reads a static field value.
	 * This method fails if the field is not static.
	 */
	public abstract Object readObject();

	/**
	 * Reads an instance field value.
	 */
	public abstract Object readObject(Object ref);


	/**
	 * Reads a static field value.
	 * This method fails if the field is not static.
	 */
	public abstract String readString();

	/**
	 * Reads an instance field value.
	 */
	public abstract String readString(Object ref);


	// writing

	/**
	 * Sets a static field value.
	 * This method fails if the field is not static.
	 */
	public abstract boolean writeBoolean(boolean b);

	/**
	 * Sets an instance field value.
	 */
	public abstract boolean writeBoolean(Object ref, boolean b);


	/**
	 * Sets a static field value.
	 * This method fails if the field is not static.
	 */
	public abstract boolean writeByte(byte b);

	/**
	 * Sets an instance field value.
	 */
	public abstract boolean writeByte(Object ref, byte b);


	/**
	 * Sets a static field value.
	 * This method fails if the field is not static.
	 */
	public abstract boolean writeChar(char c);

	/**
	 * Sets an instance field value.
	 */
	public abstract boolean writeChar(Object ref, char c);


	/**
	 * Sets a static field value.
	 * This method fails if the field is not static.
	 */
	public abstract boolean writeShort(short s);

	/**
	 * Sets an instance field value.
	 */
	public abstract boolean writeShort(Object ref, short s);


	/**
	 * Sets a static field value.
	 * This method fails if the field is not static.
	 */
	public abstract boolean writeInt(int i);

	/**
	 * Sets an instance field value.
	 */
	public abstract boolean writeInt(Object ref, int i);


	/**
	 * Sets a static field value.
	 * This method fails if the field is not static.
	 */
	public abstract boolean writeFloat(float f);

	/**
	 * Sets an instance field value.
	 */
	public abstract boolean writeFloat(Object ref, float f);


	/**
	 * Sets a static field value.
	 * This method fails if the field is not static.
	 */
	public abstract boolean writeLong(long l);

	/**
	 * Sets an instance field value.
	 */
	public abstract boolean writeLong(Object ref, long l);


	/**
	 * Sets a static field value.
	 * This method fails if the field is not static.
	 */
	public abstract boolean writeDouble(double d);

	/**
	 * Sets an instance field value.
	 */
	public abstract boolean writeDouble(Object ref, double d);


	/**
	 * Sets a static field value.
	 * This method fails if the field is not static.
	 */
	public abstract boolean writeObject(Object val);

	/**
	 * Sets an instance field value.
	 */
	public abstract boolean writeObject(Object ref, Object val);


	/**
	 * Sets a static field value.
	 * This method fails if the field is not static.
	 */
	public abstract boolean writeString(String val);

	/**
	 * Sets an instance field value.
	 */
	public abstract boolean writeString(Object ref, String val);



	/**
	 * Wraps one FieldAccess. Any exception from it is swallowed, and the read or write falls back
	 * to the same default result NO_ACCESS gives. Callers cannot tell a stored false, 0 or null
	 * from a failed access.
	 */
	private static class JavaFieldImpl extends JavaField {
		private FieldAccess fieldAccess;

		private JavaFieldImpl(ClassLoader loader, String symbol) {
			// The symbol is passed through unchanged, so it must already have the slash form
			// checked in load.
			fieldAccess = new FieldAccess<>(BuiltInSelfTest.ARMR, loader, symbol);
		}

		private JavaFieldImpl(Class clazz, String field) {
			// Builds the same "slash/Name.field" symbol as the string form, so both constructors
			// configure FieldAccess the same way.
			fieldAccess = new FieldAccess<>(BuiltInSelfTest.ARMR, clazz.getClassLoader(), ClassSlashName.convert(clazz) + '.' + field);
		}

		/**
		 * Reading and writing both report the single FieldAccess support flag; this class makes no
		 * separate check for writability.
		 */
		@Override public boolean isReadSupported() {
			return fieldAccess.isSupported();
		}

		@Override public boolean isWriteSupported() {
			return fieldAccess.isSupported();
		}

		// reading

		@Override public boolean readBoolean() {
			// A static read is an instance read with a null target.
			return readBoolean(null);
		}

		@Override public boolean readBoolean(Object ref) {
			// The support check is made on every call, and an exception from the getter yields
			// false rather than reaching the caller.
			if (isReadSupported())
				try { return fieldAccess.getBoolean(ref); } catch (Exception unsupported) {}
			return false;
		}


		@Override public byte readByte() {
			return readByte(null);
		}

		@Override public byte readByte(Object ref) {
			if (isReadSupported())
				try { return fieldAccess.getByte(ref); } catch (Exception unsupported) {}
			// Numeric and char reads fall back to 0, object and string reads to null, the same
			// values NO_ACCESS returns.
			return 0;
		}


		@Override public double readDouble() {
			return readDouble(null);
		}

		@Override public double readDouble(Object ref) {
			if (isReadSupported())
				try { return fieldAccess.getDouble(ref); } catch (Exception unsupported) {}
			return 0;
		}


		@Override public char readChar() {
			return readChar(null);
		}

		@Override public char readChar(Object ref) {
			if (isReadSupported())
				try { return fieldAccess.getChar(ref); } catch (Exception unsupported) {}
			return 0;
		}


		@Override public short readShort() {
			return readShort(null);
		}

		@Override public short readShort(Object ref) {
			if (isReadSupported())
				try { return fieldAccess.getShort(ref); } catch (Exception unsupported) {}
			return 0;
		}


		@Override public int readInt() {
			return readInt(null);
		}

		@Override public int readInt(Object ref) {
			if (isReadSupported())
				try { return fieldAccess.getInt(ref); } catch (Exception unsupported) {}
			return 0;
		}


		@Override public float readFloat() {
			return readFloat(null);
		}

		@Override public float readFloat(Object ref) {
			if (isReadSupported())
				try { return fieldAccess.getFloat(ref); } catch (Exception unsupported) {}
			return 0;
		}


		@Override public long readLong() {
			return readLong(null);
		}

		@Override public long readLong(Object ref) {
			if (isReadSupported())
				try { return fieldAccess.getLong(ref); } catch (Exception unsupported) {}
			return 0;
		}


		@Override public Object readObject() {
			return readObject(null);
		}

		@Override public Object readObject(Object ref) {
			if (isReadSupported())
				try { return fieldAccess.getObject(ref); } catch (Exception unsupported) {}
			return null;
		}


		@Override public String readString() {
			return readString(null);
		}

		@Override public String readString(Object ref) {
			if (isReadSupported())
				try { return fieldAccess.getString(ref); } catch (Exception unsupported) {}
			return null;
		}


		// writing

		@Override public boolean writeBoolean(boolean b) {
			// A static write is an instance write with a null target.
			return writeBoolean(null, b);
		}

		@Override public boolean writeBoolean(Object ref, boolean b) {
			// Returns true only when the setter completed without throwing. An unsupported field
			// or any exception gives false.
			if (isWriteSupported())
				try { fieldAccess.setBoolean(ref, b); return true; } catch (Exception unsupported) {}
			return false;
		}


		@Override public boolean writeByte(byte b) {
			return writeByte(null, b);
		}

		@Override public boolean writeByte(Object ref, byte b) {
			if (isWriteSupported())
				try { fieldAccess.setByte(ref, b); return true; } catch (Exception unsupported) {}
			return false;
		}


		@Override public boolean writeChar(char c) {
			return writeChar(null, c);
		}

		@Override public boolean writeChar(Object ref, char c) {
			if (isWriteSupported())
				try { fieldAccess.setChar(ref, c); return true; } catch (Exception unsupported) {}
			return false;
		}


		@Override public boolean writeShort(short s) {
			return writeShort(null, s);
		}

		@Override public boolean writeShort(Object ref, short s) {
			if (isWriteSupported())
				try { fieldAccess.setShort(ref, s); return true; } catch (Exception unsupported) {}
			return false;
		}


		@Override public boolean writeInt(int i) {
			return writeInt(null, i);
		}

		@Override public boolean writeInt(Object ref, int i) {
			if (isWriteSupported())
				try { fieldAccess.setInt(ref, i); return true; } catch (Exception unsupported) {}
			return false;
		}


		@Override public boolean writeFloat(float f) {
			return writeFloat(null, f);
		}

		@Override public boolean writeFloat(Object ref, float f) {
			if (isWriteSupported())
				try { fieldAccess.setFloat(ref, f); return true; } catch (Exception unsupported) {}
			return false;
		}


		@Override public boolean writeLong(long l) {
			return writeLong(null, l);
		}

		@Override public boolean writeLong(Object ref, long l) {
			if (isWriteSupported())
				try { fieldAccess.setLong(ref, l); return true; } catch (Exception unsupported) {}
			return false;
		}


		@Override public boolean writeDouble(double d) {
			return writeDouble(null, d);
		}

		@Override public boolean writeDouble(Object ref, double d) {
			if (isWriteSupported())
				try { fieldAccess.setDouble(ref, d); return true; } catch (Exception unsupported) {}
			return false;
		}


		@Override public boolean writeObject(Object val) {
			return writeObject(null, val);
		}

		@Override public boolean writeObject(Object ref, Object val) {
			if (isWriteSupported())
				try { fieldAccess.setObject(ref, val); return true; } catch (Exception unsupported) {}
			return false;
		}


		@Override public boolean writeString(String val) {
			// Strings are stored through the object setter; there is no string-specific write
			// path, although reads use getString.
			return writeObject(val);
		}

		@Override public boolean writeString(Object ref, String val) {
			return writeObject(ref, val);
		}
	}


	/**
	 * Null object used for refused symbols, missing loaders and null arguments: reads give false,
	 * 0 or null, and writes always report failure.
	 */
	private static final JavaField NO_ACCESS = new JavaField() {
		@Override public boolean isReadSupported() { return false; }
		@Override public boolean isWriteSupported() { return false; }

		@Override public boolean readBoolean() { return false; }
		@Override public boolean readBoolean(Object ref) { return false; }

		@Override public byte readByte() { return 0; }
		@Override public byte readByte(Object ref) { return 0; }

		@Override public double readDouble() { return 0; }
		@Override public double readDouble(Object ref) { return 0; }

		@Override public char readChar() { return 0; }
		@Override public char readChar(Object ref) { return 0; }

		@Override public short readShort() { return 0; }
		@Override public short readShort(Object ref) { return 0; }

		@Override public int readInt() { return 0; }
		@Override public int readInt(Object ref) { return 0; }

		@Override public float readFloat() { return 0; }
		@Override public float readFloat(Object ref) { return 0; }

		@Override public long readLong() { return 0; }
		@Override public long readLong(Object ref) { return 0; }

		@Override public Object readObject() { return null; }
		@Override public Object readObject(Object ref) { return null; }

		@Override public String readString() { return null; }
		@Override public String readString(Object ref) { return null; }

		@Override public boolean writeBoolean(boolean b) { return false; }
		@Override public boolean writeBoolean(Object ref, boolean b) { return false; }

		@Override public boolean writeByte(byte b) { return false; }
		@Override public boolean writeByte(Object ref, byte b) { return false; }

		@Override public boolean writeChar(char c) { return false; }
		@Override public boolean writeChar(Object ref, char c) { return false; }

		@Override public boolean writeShort(short s) { return false; }
		@Override public boolean writeShort(Object ref, short s) { return false; }

		@Override public boolean writeInt(int i) { return false; }
		@Override public boolean writeInt(Object ref, int i) { return false; }

		@Override public boolean writeFloat(float f) { return false; }
		@Override public boolean writeFloat(Object ref, float f) { return false; }

		@Override public boolean writeLong(long l) { return false; }
		@Override public boolean writeLong(Object ref, long l) { return false; }

		@Override public boolean writeDouble(double d) { return false; }
		@Override public boolean writeDouble(Object ref, double d) { return false; }

		@Override public boolean writeObject(Object val) { return false; }
		@Override public boolean writeObject(Object ref, Object val) { return false; }

		@Override public boolean writeString(String val) { return false; }
		@Override public boolean writeString(Object ref, String val) { return false; }
	};
}

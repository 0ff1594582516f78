package valvirel.core.tainting;

final class HashcodeHelper {

    // String.hashCode() without storing the result in the string's hash field
    static int computeHashCode(String string) {
        int hash = 0;
        for (int i = 0; i < string.length(); i++) {
            hash = 31 * hash + string.charAt(i);
        }
        return hash;
    }
}

package renlera.api.core;

import renlera.api.ArmrConstant;

/**
 * An ARMR language level "major.minor", written ARMR/major.minor in requires(version: ...).
 */
public final class ArmrVersion {
    private final int major;
    private final int minor;

    public ArmrVersion(int major, int minor) {
        this.major = major;
        this.minor = minor;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public ArmrConstant asConstant() {
        return new ArmrConstant(toString());
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ArmrVersion && major == ((ArmrVersion) other).major && minor == ((ArmrVersion) other).minor;
    }

    @Override
    public int hashCode() {
        return major * 1000 + minor;
    }

    @Override
    public String toString() {
        return major + "." + minor;
    }
}

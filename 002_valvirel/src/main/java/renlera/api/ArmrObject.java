package renlera.api;

/**
 * Root of every ARMR value; toString() gives the value as written in the rule text.
 */
public abstract class ArmrObject {
}

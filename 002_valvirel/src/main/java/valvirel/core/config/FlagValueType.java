package valvirel.core.config;

public enum FlagValueType {
  BOOLEAN("boolean"),
  STRING("string"),
  INT("int");

  private final String label;

  private FlagValueType(String label) {
    this.label = label;
  }

  @Override
  public String toString() {
    return label;
  }
}

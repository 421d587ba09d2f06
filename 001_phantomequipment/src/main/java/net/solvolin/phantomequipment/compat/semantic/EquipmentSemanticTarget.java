/*
 * Validates a JVM method reference on construction, so every instance holds non-null owner, method
 * and descriptor strings in internal form. The compact constructor delegates to validationFailure,
 * which runs the checks in order and returns the first failing reason. The descriptor check parses
 * parameter and return types with the recursive parseType cursor.
 */
package net.solvolin.phantomequipment.compat.semantic;

/** Originating method of one proof, given as JVM internal owner name, method name and descriptor. */
public record EquipmentSemanticTarget(String owner, String method, String descriptor) {
  /**
   * Any invalid part throws IllegalArgumentException naming the reason; code in the package can
   * call validationFailure to get the typed reason without an exception.
   */
  public EquipmentSemanticTarget {
    EquipmentSemanticFailureReason failure = validationFailure(owner, method, descriptor);
    if (failure != EquipmentSemanticFailureReason.NONE) {
      throw new IllegalArgumentException("Invalid semantic target: " + failure);
    }
  }

  static EquipmentSemanticFailureReason validationFailure(
      String owner, String method, String descriptor) {
    if (owner == null || method == null || descriptor == null)
      return EquipmentSemanticFailureReason.MISSING_TARGET;
    if (!validInternalName(owner)) return EquipmentSemanticFailureReason.INVALID_TARGET_OWNER;
    if (!validMethodName(method)) return EquipmentSemanticFailureReason.INVALID_TARGET_METHOD;
    if (!validMethodDescriptor(descriptor))
      return EquipmentSemanticFailureReason.INVALID_TARGET_DESCRIPTOR;
    return EquipmentSemanticFailureReason.NONE;
  }

  /**
   * Accepts slash-separated names with no empty segment and no '.', ';', '[' or NUL:
   * "java/lang/Object" passes, while "java.lang.Object" and "java//lang" fail.
   */
  private static boolean validInternalName(String value) {
    if (value.isBlank()
        || value.startsWith("/")
        || value.endsWith("/")
        || value.contains("//")) {
      return false;
    }
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      if (c == '.' || c == ';' || c == '[' || c == '\0') return false;
    }
    return true;
  }

  private static boolean validMethodName(String value) {
    if (value.isBlank()) return false;
    if ("<init>".equals(value) || "<clinit>".equals(value)) return true;
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      if (c == '.' || c == ';' || c == '[' || c == '/' || c == '<' || c == '>' || c == '\0') {
        return false;
      }
    }
    return true;
  }

  /**
   * The shortest valid descriptor is "()V". Parameters are parsed with void rejected until ')',
   * then exactly one return type, which may be V, must end the string. For
   * "(I[Ljava/lang/String;)V" the cursor goes 1, 2, 21, then 22 after ')', and ends at 23, the
   * length.
   */
  private static boolean validMethodDescriptor(String descriptor) {
    if (descriptor.length() < 3 || descriptor.charAt(0) != '(') return false;
    int cursor = 1;
    while (cursor < descriptor.length() && descriptor.charAt(cursor) != ')') {
      cursor = parseType(descriptor, cursor, false);
      if (cursor < 0) return false;
    }
    if (cursor >= descriptor.length() || descriptor.charAt(cursor) != ')') return false;
    cursor++;
    if (cursor >= descriptor.length()) return false;
    cursor = parseType(descriptor, cursor, true);
    return cursor == descriptor.length();
  }

  /**
   * Returns the index just past one field type, or -1 if no valid type starts at cursor; a class
   * type must close with ';' around a valid internal name.
   */
  private static int parseType(String descriptor, int cursor, boolean allowVoid) {
    if (cursor >= descriptor.length()) return -1;
    char kind = descriptor.charAt(cursor);
    if (kind == 'V') return allowVoid ? cursor + 1 : -1;
    if ("ZCBSIFJD".indexOf(kind) >= 0) return cursor + 1;
    if (kind == 'L') {
      int terminator = descriptor.indexOf(';', cursor + 1);
      if (terminator < 0) return -1;
      return validInternalName(descriptor.substring(cursor + 1, terminator)) ? terminator + 1 : -1;
    }
    if (kind != '[') return -1;

    int component = cursor;
    while (component < descriptor.length() && descriptor.charAt(component) == '[') component++;
    if (component - cursor > 255 || component >= descriptor.length()) return -1;
    if (descriptor.charAt(component) == 'V') return -1;
    return parseType(descriptor, component, false);
  }
}

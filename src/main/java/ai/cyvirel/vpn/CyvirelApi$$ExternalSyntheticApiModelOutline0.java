/*
 * Declares an empty final class with no members or behavior.
 */
package ai.cyvirel.vpn;

public final class CyvirelApi$$ExternalSyntheticApiModelOutline0 {
}

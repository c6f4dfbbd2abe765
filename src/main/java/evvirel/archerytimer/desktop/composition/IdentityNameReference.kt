/*
 * Lets callers read the container's identity name through a plain function.
 */
package evvirel.archerytimer.desktop.composition

/** The identity's display name. */
private class IdentityNameReference(private val container: DesktopContainer) : () -> String {
    override fun invoke() = container.identityName()
}

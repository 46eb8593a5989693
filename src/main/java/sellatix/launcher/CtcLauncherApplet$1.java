package sellatix.launcher;

/**
 * Declares no members, so it holds no state and no behavior.
 */
class CtcLauncherApplet$1
{
}

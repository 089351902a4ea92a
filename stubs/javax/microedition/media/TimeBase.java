package javax.microedition.media;

/**
 * Stand-in for the MMAPI TimeBase type, absent from MicroEmulator's media API. The game only
 * names it in its Player methods, which refuse any time base.
 */
public interface TimeBase
{
    long getTime();
}

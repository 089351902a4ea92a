/*
 * Reads a stream to its end in 1 KB chunks and wraps the collected bytes in an AudioPlayer with
 * the given content type.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Player;

public final class PlayerFactory
{
    public static Player createPlayer(InputStream stream, String type) throws IOException
    {
        if (stream == null) throw new IllegalArgumentException("InputStream is null");
        byte[] buffer = new byte[1024];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int bytesRead = 0;
        // The loop ends on -1 at end of stream and also on a 0 return; the stream is left open for
        // the caller to close.
        while ((bytesRead = stream.read(buffer)) > 0)
        {
            out.write(buffer, 0, bytesRead);
        }
        return new AudioPlayer(out.toByteArray(), type);
    }

}

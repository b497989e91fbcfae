// Stand-in for the audio device's 16-bit write under Robolectric (registered in
// robolectric.properties). Robolectric's ShadowAudioTrack takes 8-bit data but has no
// native_write_short, so a static track given 16-bit samples would stay uninitialized and play()
// would throw. This shadow hands the samples on to that 8-bit write as their bytes.
package audio;

import android.media.AudioTrack;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class Shadow16BitAudioTrack extends ShadowAudioTrack {

    @Implementation
    protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format,
                                     boolean isBlocking) {
        ByteBuffer bytes = ByteBuffer.allocate(sizeInShorts * 2).order(ByteOrder.nativeOrder());
        bytes.asShortBuffer().put(audioData, offsetInShorts, sizeInShorts);
        return native_write_byte(bytes.array(), 0, sizeInShorts * 2, format, isBlocking) / 2;
    }
}

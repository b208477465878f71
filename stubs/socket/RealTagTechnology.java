// Part of the stand-ins for the metering socket and the NFC chips (devices, not rebuilt), used by
// the tests. Robolectric's default ShadowBasicTagTechnology fakes connect()/close()/isConnected()
// without telling the Tag or the tag service, so transceive() and writeNdefMessage() then fail
// with "Call connect() first!". Listing this shadow (@Config(shadows = RealTagTechnology.class),
// or shadows=socket.RealTagTechnology in robolectric.properties) replaces that one; it implements
// nothing, so the framework's own BasicTagTechnology code runs and reaches the stand-in tag.
package socket;

import org.robolectric.annotation.Implements;

@Implements(className = "android.nfc.tech.BasicTagTechnology")
public class RealTagTechnology {
}

// Stand-in for Minecraft's SoundManager (stubs/, see README): records what it plays.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class class_1144 {
    public final List<class_1113> played = Collections.synchronizedList(new ArrayList<>());

    /**
     * Only records and prints; Minecraft plays the sound.
     */
    public void method_4873(class_1113 sound) {
        played.add(sound);
        System.out.println("[sound] " + sound);
    }
}

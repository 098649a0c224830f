// Stand-in for Minecraft's RegistryByteBuf (stubs/, see README): bytes written and read back.
package net.minecraft;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public class class_9129 {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private byte[] in;
    private int readerIndex;

    public class_9129() {}

    public class_9129(byte[] bytes) { this.in = bytes; }

    public byte[] toByteArray() { return out.toByteArray(); }

    public void writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            out.write((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out.write(value);
    }

    public int readVarInt() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) throw new IllegalStateException("VarInt too big");
            byte b = in[readerIndex++];
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
    }

    /**
     * No length limit is checked here or in readString, unlike Minecraft's buffer, which rejects
     * strings over 32767 characters.
     */
    public void writeString(String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        writeVarInt(bytes.length);
        out.writeBytes(bytes);
    }

    public String readString() {
        int length = readVarInt();
        String value = new String(in, readerIndex, length, StandardCharsets.UTF_8);
        readerIndex += length;
        return value;
    }
}

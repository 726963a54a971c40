// Stand-in for Minecraft's NbtIo (host, not rebuilt): binary form of CompoundTag for FriendlyByteBuf.writeNbt/readNbt.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Map;

public final class NbtIo {
    private static final byte END = 0, BYTE = 1, INT = 3, LONG = 4, DOUBLE = 6, STRING = 8, LIST = 9, COMPOUND = 10;

    private NbtIo() {
    }

    public static void write(CompoundTag tag, DataOutput out) throws IOException {
        // Only the compound's entries and end marker are written, without the tag-type byte
        // Minecraft writes before the root, so the bytes differ from the game's format.
        writePayload(tag, out);
    }

    public static CompoundTag read(DataInput in) throws IOException {
        return (CompoundTag) readPayload(COMPOUND, in);
    }

    private static byte typeOf(Object v) {
        if (v instanceof Byte) return BYTE;
        if (v instanceof Integer) return INT;
        if (v instanceof Long) return LONG;
        if (v instanceof Double) return DOUBLE;
        if (v instanceof String) return STRING;
        if (v instanceof ListTag) return LIST;
        if (v instanceof CompoundTag) return COMPOUND;
        throw new IllegalArgumentException("Unsupported tag value " + v);
    }

    private static void writePayload(Object v, DataOutput out) throws IOException {
        switch (typeOf(v)) {
            case BYTE -> out.writeByte((Byte) v);
            case INT -> out.writeInt((Integer) v);
            case LONG -> out.writeLong((Long) v);
            case DOUBLE -> out.writeDouble((Double) v);
            case STRING -> out.writeUTF((String) v);
            case LIST -> {
                ListTag list = (ListTag) v;
                out.writeByte(list.isEmpty() ? END : typeOf(list.get(0)));
                out.writeInt(list.size());
                for (Tag t : list) {
                    writePayload(t, out);
                }
            }
            default -> {
                for (Map.Entry<String, Object> e : ((CompoundTag) v).values().entrySet()) {
                    out.writeByte(typeOf(e.getValue()));
                    out.writeUTF(e.getKey());
                    writePayload(e.getValue(), out);
                }
                out.writeByte(END);
            }
        }
    }

    private static Object readPayload(byte type, DataInput in) throws IOException {
        switch (type) {
            case BYTE: return in.readByte();
            case INT: return in.readInt();
            case LONG: return in.readLong();
            case DOUBLE: return in.readDouble();
            case STRING: return in.readUTF();
            case LIST: {
                byte elementType = in.readByte();
                int size = in.readInt();
                ListTag list = new ListTag();
                for (int i = 0; i < size; i++) {
                    list.add((Tag) readPayload(elementType, in));
                }
                return list;
            }
            case COMPOUND: {
                CompoundTag tag = new CompoundTag();
                for (byte t = in.readByte(); t != END; t = in.readByte()) {
                    String key = in.readUTF();
                    tag.values().put(key, readPayload(t, in));
                }
                return tag;
            }
            // Short, float and array tag types, which Minecraft reads, end in this exception here.
            default: throw new IOException("Unknown tag type " + type);
        }
    }
}

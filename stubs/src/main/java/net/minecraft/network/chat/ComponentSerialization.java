// Stand-in for Minecraft's ComponentSerialization (host, not rebuilt): only what this mod calls.
package net.minecraft.network.chat;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/** Round-trips literal/translatable components with arguments, style (colour, bold, italic) and siblings. */
public final class ComponentSerialization {
    public static final StreamCodec<RegistryFriendlyByteBuf, Component> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public Component decode(RegistryFriendlyByteBuf buf) {
            return read(buf);
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, Component value) {
            write(buf, value);
        }
    };

    private ComponentSerialization() {
    }

    private static void write(RegistryFriendlyByteBuf buf, Component component) {
        // A component of any other class is sent as a literal of its resolved text, so its key,
        // arguments, style and siblings are lost. Minecraft's codec keeps a component's contents
        // whatever its class.
        MutableComponent c = component instanceof MutableComponent m ? m : Component.literal(component.getString());
        buf.writeBoolean(c.getLiteral() != null);
        if (c.getLiteral() != null) {
            buf.writeUtf(c.getLiteral());
        } else {
            buf.writeUtf(c.getKey());
            Object[] args = c.getArgs();
            buf.writeVarInt(args.length);
            for (Object arg : args) {
                writeArg(buf, arg);
            }
        }
        // Only colour, bold and italic are written. Minecraft's codec carries the full style, so
        // other style state does not survive a round trip here.
        Style style = c.getStyle();
        buf.writeBoolean(style.getColor() != null);
        if (style.getColor() != null) {
            buf.writeInt(style.getColor().getValue());
        }
        buf.writeByte(flag(style.boldFlag()));
        buf.writeByte(flag(style.italicFlag()));
        buf.writeVarInt(c.getSiblings().size());
        for (Component sibling : c.getSiblings()) {
            write(buf, sibling);
        }
    }

    private static Component read(RegistryFriendlyByteBuf buf) {
        MutableComponent c;
        if (buf.readBoolean()) {
            c = Component.literal(buf.readUtf());
        } else {
            String key = buf.readUtf();
            Object[] args = new Object[buf.readVarInt()];
            for (int i = 0; i < args.length; i++) {
                args[i] = readArg(buf);
            }
            c = Component.translatable(key, args);
        }
        TextColor color = buf.readBoolean() ? TextColor.fromRgb(buf.readInt()) : null;
        Boolean bold = unflag(buf.readByte());
        Boolean italic = unflag(buf.readByte());
        c.setStyle(new Style(color, bold, italic));
        int siblings = buf.readVarInt();
        for (int i = 0; i < siblings; i++) {
            c.append(read(buf));
        }
        return c;
    }

    private static void writeArg(RegistryFriendlyByteBuf buf, Object arg) {
        if (arg instanceof Component comp) {
            buf.writeByte(0);
            write(buf, comp);
        } else if (arg instanceof Integer i) {
            buf.writeByte(1);
            buf.writeInt(i);
        } else if (arg instanceof Long l) {
            buf.writeByte(2);
            buf.writeLong(l);
        } else if (arg instanceof Double d) {
            buf.writeByte(3);
            buf.writeDouble(d);
        } else if (arg instanceof Float f) {
            buf.writeByte(4);
            buf.writeFloat(f);
        } else {
            buf.writeByte(5);
            buf.writeUtf(String.valueOf(arg));
        }
    }

    private static Object readArg(RegistryFriendlyByteBuf buf) {
        return switch (buf.readByte()) {
            case 0 -> read(buf);
            case 1 -> buf.readInt();
            case 2 -> buf.readLong();
            case 3 -> buf.readDouble();
            case 4 -> buf.readFloat();
            default -> buf.readUtf();
        };
    }

    private static int flag(Boolean b) {
        return b == null ? 0 : b ? 2 : 1;
    }

    private static Boolean unflag(byte b) {
        return b == 0 ? null : b == 2;
    }
}

// Writes the stand-in for the eKYC SDK's document quality model (assets/quality/MobileVit_int8_256_20250507-2255_ckpt47_latest.onnx).
// It is not the real MobileViT classifier: it is a plain ONNX graph with the same input and outputs that computes simple
// image statistics, so that every branch of com.obrarel.ekyc110.quality.QualityChecker can be reached by pictures made for it.
//
//   input    float[1,3,256,256]  RGB planes scaled to -1..1
//   logits   float[1,5]          per class, from the channel means r,g,b and the sharpness s (mean squared horizontal step):
//                                0 MyKad front  = b - (r+g)/2          (blue card)
//                                1 no card/blur = 3 - 300*s            (flat or blurred picture)
//                                2 MyKad back   = g - (r+b)/2          (green card)
//                                3 passport     = r - (g+b)/2          (red page)
//                                4 other ID     = (r+g)/2 - b - 0.2    (yellow card)
//   quality  float[1]            damage logit   = 20*(share of near-black pixels - 0.3)
//   hologram float[1]            glare logit    = 20*(share of near-white pixels - 0.2)
//
// The protobuf bytes are written by hand (onnx.proto field numbers). Run: java stubs/java/stubs/quality/QualityModelWriter.java <out.onnx>
package stubs.quality;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public final class QualityModelWriter {
    private static final int FLOAT = 1, INT64 = 7;

    /** A protobuf message under construction. */
    private static final class Msg {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();

        void varint(long v) {
            while ((v & ~0x7FL) != 0) {
                out.write((int) ((v & 0x7F) | 0x80));
                v >>>= 7;
            }
            out.write((int) v);
        }

        Msg tag(int field, int wire) {
            varint(((long) field << 3) | wire);
            return this;
        }

        Msg i(int field, long v) {
            tag(field, 0).varint(v);
            return this;
        }

        Msg f(int field, float v) {
            tag(field, 5);
            int bits = Float.floatToIntBits(v);
            for (int k = 0; k < 4; k++) out.write((bits >>> (8 * k)) & 0xFF);
            return this;
        }

        Msg bytes(int field, byte[] b) {
            tag(field, 2).varint(b.length);
            out.write(b, 0, b.length);
            return this;
        }

        Msg s(int field, String v) {
            return bytes(field, v.getBytes(StandardCharsets.UTF_8));
        }

        Msg m(int field, Msg sub) {
            return bytes(field, sub.out.toByteArray());
        }
    }

    private static Msg tensor(String name, int type, long[] dims, byte[] raw) {
        Msg t = new Msg();
        for (long d : dims) t.i(1, d);
        t.i(2, type).s(8, name).bytes(9, raw);
        return t;
    }

    private static Msg floats(String name, long[] dims, float... v) {
        ByteBuffer b = ByteBuffer.allocate(4 * v.length).order(ByteOrder.LITTLE_ENDIAN);
        for (float x : v) b.putFloat(x);
        return tensor(name, FLOAT, dims, b.array());
    }

    private static Msg longs(String name, long... v) {
        ByteBuffer b = ByteBuffer.allocate(8 * v.length).order(ByteOrder.LITTLE_ENDIAN);
        for (long x : v) b.putLong(x);
        return tensor(name, INT64, new long[]{v.length}, b.array());
    }

    private static Msg attrInts(String name, long... v) {
        Msg a = new Msg().s(1, name);
        for (long x : v) a.i(8, x);
        return a.i(20, 7);
    }

    private static Msg attrInt(String name, long v) {
        return new Msg().s(1, name).i(3, v).i(20, 2);
    }

    private static Msg node(String op, String[] in, String out, Msg... attrs) {
        Msg n = new Msg();
        for (String x : in) n.s(1, x);
        n.s(2, out).s(3, out + "_node").s(4, op);
        for (Msg a : attrs) n.m(5, a);
        return n;
    }

    private static Msg valueInfo(String name, long... dims) {
        Msg shape = new Msg();
        for (long d : dims) shape.m(1, new Msg().i(1, d));
        Msg tensorType = new Msg().i(1, FLOAT).m(2, shape);
        return new Msg().s(1, name).m(2, new Msg().m(1, tensorType));
    }

    public static byte[] build() {
        Msg g = new Msg();
        // statistics
        g.m(1, node("ReduceMean", new String[]{"input"}, "means", attrInts("axes", 2, 3), attrInt("keepdims", 0)));
        g.m(1, node("Slice", new String[]{"input", "one", "end256", "axis3"}, "right"));
        g.m(1, node("Slice", new String[]{"input", "zero", "end255", "axis3"}, "left"));
        g.m(1, node("Sub", new String[]{"right", "left"}, "step"));
        g.m(1, node("Mul", new String[]{"step", "step"}, "step_sq"));
        g.m(1, node("ReduceMean", new String[]{"step_sq"}, "sharp4", attrInts("axes", 1, 2, 3), attrInt("keepdims", 1)));
        g.m(1, node("Reshape", new String[]{"sharp4", "shape11"}, "sharp"));
        g.m(1, node("Concat", new String[]{"means", "sharp"}, "features", attrInt("axis", 1)));
        g.m(1, node("MatMul", new String[]{"features", "weights"}, "scores"));
        g.m(1, node("Add", new String[]{"scores", "bias"}, "logits"));
        g.m(1, node("ReduceMax", new String[]{"input"}, "max_rgb", attrInts("axes", 1), attrInt("keepdims", 0)));
        g.m(1, node("Less", new String[]{"max_rgb", "black_level"}, "is_black"));
        g.m(1, node("Cast", new String[]{"is_black"}, "black_f", attrInt("to", FLOAT)));
        g.m(1, node("ReduceMean", new String[]{"black_f"}, "black_share", attrInts("axes", 1, 2), attrInt("keepdims", 0)));
        g.m(1, node("Sub", new String[]{"black_share", "damage_share"}, "black_excess"));
        g.m(1, node("Mul", new String[]{"black_excess", "gain"}, "quality"));
        g.m(1, node("ReduceMin", new String[]{"input"}, "min_rgb", attrInts("axes", 1), attrInt("keepdims", 0)));
        g.m(1, node("Greater", new String[]{"min_rgb", "white_level"}, "is_white"));
        g.m(1, node("Cast", new String[]{"is_white"}, "white_f", attrInt("to", FLOAT)));
        g.m(1, node("ReduceMean", new String[]{"white_f"}, "white_share", attrInts("axes", 1, 2), attrInt("keepdims", 0)));
        g.m(1, node("Sub", new String[]{"white_share", "glare_share"}, "white_excess"));
        g.m(1, node("Mul", new String[]{"white_excess", "gain"}, "hologram"));
        g.s(2, "document_quality_statistics");
        // constants
        g.m(5, longs("zero", 0));
        g.m(5, longs("one", 1));
        g.m(5, longs("end255", 255));
        g.m(5, longs("end256", 256));
        g.m(5, longs("axis3", 3));
        g.m(5, longs("shape11", 1, 1));
        // features [r, g, b, sharpness] x classes [0..4]
        g.m(5, floats("weights", new long[]{4, 5},
                -0.5f, 0f, -0.5f, 1f, 0.5f,
                -0.5f, 0f, 1f, -0.5f, 0.5f,
                1f, 0f, -0.5f, -0.5f, -1f,
                0f, -300f, 0f, 0f, 0f));
        g.m(5, floats("bias", new long[]{5}, 0f, 3f, 0f, 0f, -0.2f));
        g.m(5, floats("black_level", new long[]{}, -0.8f));
        g.m(5, floats("white_level", new long[]{}, 0.9f));
        g.m(5, floats("damage_share", new long[]{}, 0.3f));
        g.m(5, floats("glare_share", new long[]{}, 0.2f));
        g.m(5, floats("gain", new long[]{}, 20f));
        g.m(11, valueInfo("input", 1, 3, 256, 256));
        g.m(12, valueInfo("logits", 1, 5));
        g.m(12, valueInfo("quality", 1));
        g.m(12, valueInfo("hologram", 1));

        Msg model = new Msg();
        model.i(1, 7);
        model.s(2, "stubs.quality.QualityModelWriter");
        model.m(7, g);
        model.m(8, new Msg().s(1, "").i(2, 13));
        return model.out.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        Files.write(Paths.get(args[0]), build());
    }
}

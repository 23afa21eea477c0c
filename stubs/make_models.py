#!/usr/bin/env python3
"""Writes the two stand-in models into src/main/assets/; no ESRGAN or MI-GAN weights can be had here.

Each has the real model's inputs and outputs:
- esrgan.onnx: float [1,3,h,w] in 0..1 to float [1,3,4h,4w]: a plain x4 (nearest) resize.
- migan.onnx: uint8 image [1,3,512,512] and mask [1,1,512,512] (255 keep, 0 fill) to uint8
  [1,3,512,512]: kept pixels unchanged, holes filled with a mask-weighted box average of the kept
  pixels within 256 pixels (separable, as running sums).
Run with Debian's python3-onnx: /usr/bin/python3 stubs/make_models.py
"""
import os
import numpy as np
import onnx
from onnx import TensorProto, helper, numpy_helper

OUT = os.path.join(os.path.dirname(__file__), "..", "src", "main", "assets")
OPSET = [helper.make_opsetid("", 13)]
nodes, inits = [], []


def const(name, value, dtype=np.int64):
    inits.append(numpy_helper.from_array(np.array(value, dtype=dtype), name))
    return name


def node(op, inputs, output, **attrs):
    nodes.append(helper.make_node(op, inputs, [output], **attrs))
    return output


def save(graph_name, inputs, outputs, file, doc):
    g = helper.make_graph(nodes, graph_name, inputs, outputs, inits)
    m = helper.make_model(g, opset_imports=OPSET, producer_name="sharp stand-in model", doc_string=doc)
    m.ir_version = 8
    onnx.checker.check_model(m)
    onnx.save(m, os.path.join(OUT, file))
    nodes.clear(); inits.clear()


# esrgan.onnx
node("Resize", ["input", "", const("scales", [1, 1, 4, 4], np.float32)], "output",
     mode="nearest", coordinate_transformation_mode="asymmetric", nearest_mode="floor")
save("esrgan_stand_in",
     [helper.make_tensor_value_info("input", TensorProto.FLOAT, [1, 3, "h", "w"])],
     [helper.make_tensor_value_info("output", TensorProto.FLOAT, [1, 3, "H", "W"])],
     "esrgan.onnx", "Stand-in for ESRGAN x4: a nearest-neighbour x4 resize, no learned weights.")

# migan.onnx
N, R = 512, 256


def box(x, axis, tag):
    """Sum over a 2R+1 window along axis (2 or 3), zero outside: running sum, then a difference."""
    pads = [0] * 8
    pads[axis], pads[4 + axis] = R + 1, R
    p = node("Pad", [x, const(tag + "_pads", pads)], tag + "_p")
    c = node("CumSum", [p, const(tag + "_axis", axis)], tag + "_c")
    hi = node("Slice", [c, const(tag + "_s1", [2 * R + 1]), const(tag + "_e1", [2 * R + 1 + N]),
                        const(tag + "_a1", [axis])], tag + "_hi")
    lo = node("Slice", [c, const(tag + "_s0", [0]), const(tag + "_e0", [N]),
                        const(tag + "_a0", [axis])], tag + "_lo")
    return node("Sub", [hi, lo], tag)


img = node("Cast", ["image"], "img", to=TensorProto.FLOAT)
keep = node("Div", [node("Cast", ["mask"], "maskf", to=TensorProto.FLOAT),
                    const("k255", 255.0, np.float32)], "keep")
kept = node("Mul", [img, keep], "kept")
num = box(box(kept, 3, "num_x"), 2, "num")
den = box(box(keep, 3, "den_x"), 2, "den")
fill = node("Div", [num, node("Max", [den, const("eps", 1e-3, np.float32)], "den_safe")], "fill")
hole = node("Sub", [const("one", 1.0, np.float32), keep], "hole")
mixed = node("Add", [kept, node("Mul", [fill, hole], "filled")], "mixed")
rounded = node("Clip", [node("Add", [mixed, const("half", 0.5, np.float32)], "plus_half"),
                        const("lo", 0.0, np.float32), const("hi", 255.0, np.float32)], "rounded")
node("Cast", [rounded], "output", to=TensorProto.UINT8)
save("migan_stand_in",
     [helper.make_tensor_value_info("image", TensorProto.UINT8, [1, 3, N, N]),
      helper.make_tensor_value_info("mask", TensorProto.UINT8, [1, 1, N, N])],
     [helper.make_tensor_value_info("output", TensorProto.UINT8, [1, 3, N, N])],
     "migan.onnx", "Stand-in for MI-GAN: holes filled with a mask-weighted box average, no learned weights.")

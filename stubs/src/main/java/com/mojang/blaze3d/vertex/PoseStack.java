// Stand-in for com.mojang.blaze3d.vertex.PoseStack: a stack of 2D translate/scale poses (no matrices).
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

public class PoseStack {
    /** One pose: translation x, y, z and scale x, y, z. */
    private final Deque<float[]> poses = new ArrayDeque<>();

    public PoseStack() {
        this.poses.push(new float[]{0F, 0F, 0F, 1F, 1F, 1F});
    }

    public void m_85836_() { // pushPose
        this.poses.push(this.poses.peek().clone());
    }

    public void m_85849_() { // popPose
        if (this.poses.size() <= 1) {
            throw new IllegalStateException("popPose without a matching pushPose");
        }
        this.poses.pop();
    }

    public void m_252880_(float x, float y, float z) { // translate
        float[] p = this.poses.peek();
        p[0] += x * p[3];
        p[1] += y * p[4];
        p[2] += z * p[5];
    }

    public void m_85841_(float x, float y, float z) { // scale
        float[] p = this.poses.peek();
        p[3] *= x;
        p[4] *= y;
        p[5] *= z;
    }


    /** Host: the current pose as {translateX, translateY, translateZ, scaleX, scaleY, scaleZ}. */
    public float[] currentPose() {
        return this.poses.peek().clone();
    }
}

package com.jalderex.app.presence;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.google.ar.core.Camera;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Renderiza a nuvem fornecida pelo {@link PresenceRecorder} como pequenos
 * discos coloridos por <b>profundidade</b> (vermelho perto → azul longe).
 *
 *   - TAMANHO FIXO: gl_PointSize = u_PointSize, em pixels.
 *
 *   - DISCO MACIO: no fragment shader calcula-se a distância até o centro do
 *     sprite; o interior é sólido, a borda clareia e perde alpha via
 *     smoothstep, simulando um splat suave sem sprites texturizados.
 *
 * O corte continua no VERTEX: pontos com profundidade fora de [0.2, 10] ou
 * fora da caixa central da tela (|x| <= 0.8, |y| <= 0.45 em NDC) recebem
 * clip = (2, 2, 2, 1), que os descarta por inteiro.
 *
 * O buffer de vértices é alocado uma vez e reutilizado a cada frame.
 */
final class PointRenderer {

    /** Total de vértices alocados e/ou desenhados por frame (cap). */
    static final int MAX_POINTS = 6000;

    // Cada ponto = 3 floats (x, y, z) * 4 bytes = 12 bytes
    private final FloatBuffer vertices = ByteBuffer
            .allocateDirect(MAX_POINTS * 3 * 4)
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer();

    private final float[] vpMatrix = new float[16];
    
    // Pre-alocação para evitar GC Pauses
    private final float[] viewMatrix = new float[16];
    private final float[] projMatrix = new float[16];

    private int program;
    private int positionAttrib;
    private int viewProjectionUniform;
    private int boxUniform;
    private int pointSizeUniform;

    /** Vertex: projeção + corte + tamanho em pixel + cor por profundidade. */
    private static final String VERTEX_SHADER =
            "uniform mat4 u_ViewProjection;\n"
            + "uniform vec2 u_Box;\n"
            + "uniform float u_PointSize;\n"
            + "attribute vec3 a_Position;\n"
            + "varying vec3 v_Color;\n"
            + "float channel(float n, float hue) {\n"
            + "  float k = mod(n + hue / 30.0, 12.0);\n"
            + "  return 0.5 - 0.425 * max(-1.0, min(k - 3.0, min(9.0 - k, 1.0)));\n"
            + "}\n"
            + "void main() {\n"
            + "  vec4 clip = u_ViewProjection * vec4(a_Position, 1.0);\n"
            // clip.w = profundidade em câmera. Usa essa mesma grandeza para o
            // corte e para a cor (vermelho perto → azul longe).
            + "  float depth = clip.w;\n"
            + "  vec2 ndc = clip.xy / max(depth, 0.0001);\n"
            + "  bool inside = depth >= 0.2 && depth <= 10.0\n"
            + "      && abs(ndc.x) <= u_Box.x && abs(ndc.y) <= u_Box.y;\n"
            + "  gl_Position = inside ? clip : vec4(2.0, 2.0, 2.0, 1.0);\n"
            + "  gl_PointSize = u_PointSize;\n"
            + "  float hue = clamp((depth - 1.0) / 4.0, 0.0, 1.0) * 220.0;\n"
            + "  v_Color = vec3(channel(0.0, hue), channel(8.0, hue), channel(4.0, hue));\n"
            + "}\n";

    /** Fragment: sprite redondo com borda suave (núcleo sólido, alpha na borda). */
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n"
            + "varying vec3 v_Color;\n"
            + "void main() {\n"
            + "  float r = length(gl_PointCoord - vec2(0.5)) * 2.0;\n"
            + "  if (r > 1.0) discard;\n"
            + "  vec3 color = mix(v_Color, vec3(1.0), smoothstep(0.62, 0.78, r));\n"
            + "  gl_FragColor = vec4(color, (1.0 - smoothstep(0.85, 1.0, r)) * 0.95);\n"
            + "}\n";

    /**
     * Must run on the GL thread with a current context, before any draw, since every draw uses the
     * program and locations read here.
     */
    void createOnGlThread() {
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, compile(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);

        positionAttrib = GLES20.glGetAttribLocation(program, "a_Position");
        viewProjectionUniform = GLES20.glGetUniformLocation(program, "u_ViewProjection");
        boxUniform = GLES20.glGetUniformLocation(program, "u_Box");
        pointSizeUniform = GLES20.glGetUniformLocation(program, "u_PointSize");
    }

    void draw(Camera camera, PresenceRecorder recorder, float pointSizePx) {
        ((Buffer) vertices).clear(); // Reseta a cabeça do Buffer, mas reaproveita o array base interno
        int count = recorder.fillPoints(vertices, MAX_POINTS);
        // With no points, returning here leaves blend and depth-test state untouched.
        if (count == 0) {
            return;
        }
        ((Buffer) vertices).position(0);

        camera.getViewMatrix(viewMatrix, 0);
        // Near 0.1 and far 100 enclose the shader's 0.2–10 depth window, so culling happens in the
        // shader. clip.w is camera depth in meters; hue = clamp((d-1)/4)·220, so 1 m gives 0
        // (red), 3 m gives 110 and 5 m or more gives 220 (blue).
        camera.getProjectionMatrix(projMatrix, 0, 0.1f, 100f);
        // Projection times view, so the view transform is applied to points first.
        Matrix.multiplyMM(vpMatrix, 0, projMatrix, 0, viewMatrix, 0);

        // Depth test is off so overlapping translucent splats blend in draw order. It is switched
        // back on at the end, so it is always on after a non-empty draw.
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        GLES20.glUseProgram(program);
        GLES20.glUniformMatrix4fv(viewProjectionUniform, 1, false, vpMatrix, 0);
        // The NDC half-extents of the central box are 80% of the width and 45% of the height
        // around the centre.
        GLES20.glUniform2f(boxUniform, PresenceRecorder.BOX_W, PresenceRecorder.BOX_H);
        GLES20.glUniform1f(pointSizeUniform, pointSizePx);

        GLES20.glVertexAttribPointer(positionAttrib, 3, GLES20.GL_FLOAT, false, 0, vertices);
        GLES20.glEnableVertexAttribArray(positionAttrib);
        GLES20.glDrawArrays(GLES20.GL_POINTS, 0, count);
        GLES20.glDisableVertexAttribArray(positionAttrib);

        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
    }

    static int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }
}

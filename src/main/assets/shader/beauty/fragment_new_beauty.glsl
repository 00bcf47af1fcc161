// Beauty: soften skin, whiten, tint rosy and saturate (GLSL ES 1.00).
precision mediump float;

varying vec2 textureCoordinate;
uniform sampler2D inputTexture;

uniform vec2 singleStepOffset;    // one texel (1 / input size), (0, 0) before it is known
uniform vec3 skinBlemishRemoval;  // x: soften strength, y: edge tolerance, z: how far softening keeps to skin
uniform vec2 skinSaturation;      // x: saturation change (-0.25..0.25), y: added to every channel
uniform float skinWhiting;        // 0..0.32
uniform float skinTenderness;     // 0..0.36

const vec3 LUMA = vec3(0.299, 0.587, 0.114);

void main() {
    vec4 color = texture2D(inputTexture, textureCoordinate);
    float luma = dot(color.rgb, LUMA);
    vec2 texel = 2.0 * singleStepOffset;

    // Neighbours on a ring, weighted by how close their luminance is, so edges stay sharp.
    vec3 sum = color.rgb;
    float total = 1.0;
    for (int i = 0; i < 8; i++) {
        float angle = float(i) * 0.785398;
        vec3 c = texture2D(inputTexture, textureCoordinate + vec2(cos(angle), sin(angle)) * texel).rgb;
        float w = 1.0 - smoothstep(0.0, skinBlemishRemoval.y * 0.1, abs(dot(c, LUMA) - luma));
        sum += c * w;
        total += w;
    }

    // Skin by its chroma (Cb, Cr of BT.601).
    float cb = dot(color.rgb, vec3(-0.1687, -0.3313, 0.5));
    float cr = dot(color.rgb, vec3(0.5, -0.4187, -0.0813));
    float skin = step(-0.15, cb) * step(cb, 0.02) * step(0.02, cr) * step(cr, 0.2);
    float mask = mix(1.0, skin, skinBlemishRemoval.z);

    vec3 result = mix(color.rgb, sum / total, mask * skinBlemishRemoval.x * clamp(skinTenderness / 0.36, 0.0, 1.0));
    result = mix(result, 1.0 - (1.0 - result) * (1.0 - result), skinWhiting);
    result = mix(result, result * vec3(1.0, 0.92, 0.94) + vec3(0.05, 0.0, 0.02), skinTenderness * mask);
    float gray = dot(result, LUMA);
    result = mix(vec3(gray), result, 1.0 + skinSaturation.x) + skinSaturation.y;
    gl_FragColor = vec4(clamp(result, 0.0, 1.0), color.a);
}

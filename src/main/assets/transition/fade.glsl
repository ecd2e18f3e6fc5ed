// Fade: the next picture shows through more and more as progress goes from 0 to 1.
vec4 transition(vec2 uv) {
  return mix(getFromColor(uv), getToColor(uv), progress);
}

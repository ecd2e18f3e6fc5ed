// Wipe: the next picture covers the previous one from the left edge to the right edge.
vec4 transition(vec2 uv) {
  return uv.x < progress ? getToColor(uv) : getFromColor(uv);
}

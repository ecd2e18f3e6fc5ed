// Circle: the next picture shows in a circle growing from the centre until it fills the frame.
vec4 transition(vec2 uv) {
  float radius = progress * 0.72;
  return distance(uv, vec2(0.5)) < radius ? getToColor(uv) : getFromColor(uv);
}

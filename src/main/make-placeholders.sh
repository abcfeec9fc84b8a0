#!/bin/sh
# Regenerates ChatMe placeholder art (flat shapes) and silent sounds.
# Needs ImageMagick 6 (convert) and sox. Run from anywhere.
set -e
cd "$(dirname "$0")/res"
mkdir -p drawable raw
FONT=/usr/share/fonts/truetype/dejavu/DejaVuSans-Bold.ttf

# shape KIND W H COLOUR OUT [TEXT TEXTCOLOUR POINTSIZE]
# KIND: rect | round | circle
shape() {
  kind=$1 w=$2 h=$3 col=$4 out=$5
  case $kind in
    rect)   draw="rectangle 0,0 $((w-1)),$((h-1))" ;;
    round)  r=$((h/4)); draw="roundrectangle 0,0 $((w-1)),$((h-1)) $r,$r" ;;
    circle) draw="circle $((w/2)),$((h/2)) $((w/2)),1" ;;
  esac
  if [ -n "$6" ]; then
    convert -size "${w}x${h}" xc:none -fill "$col" -draw "$draw" \
      -font "$FONT" -pointsize "$8" -fill "$7" -gravity center -annotate +0+0 "$6" \
      -strip "PNG32:drawable/$out.png"
  else
    convert -size "${w}x${h}" xc:none -fill "$col" -draw "$draw" \
      -strip "PNG32:drawable/$out.png"
  fi
}

# numbered KIND W H PREFIX COLOUR... -> PREFIX_1.png, PREFIX_2.png, ...
numbered() {
  kind=$1 w=$2 h=$3 pre=$4; shift 4; i=1
  for c in "$@"; do shape "$kind" "$w" "$h" "$c" "${pre}_$i"; i=$((i+1)); done
}

# Talk button states
shape circle 96 96 '#2E9E4F' mic     Talk white 24
shape circle 96 96 '#D93025' mic_rec Stop white 24
shape circle 96 96 '#9E9E9E' mic_off Wait white 24

# In-app volume level (dark text on light tints)
shape round 64 32 '#EEEEEE' sound_mute Mute '#212121' 13
shape round 64 32 '#CFE8FF' sound_s    Low  '#212121' 13
shape round 64 32 '#9FD0FF' sound_m    Mid  '#212121' 13
shape round 64 32 '#6FB8FF' sound_l    High '#212121' 13

# Page dots
shape circle 16 16 '#FFD54F' indicator_on
shape circle 16 16 '#616161' indicator_off

# Chat list backgrounds (light pastels)
numbered rect 32 32 list_back '#FFE0E0' '#FFF3C4' '#E2F5D6' '#D6F0FA' '#E4E0FF' '#FCE0F2' '#FFE8D1'

# Talk-time egg filling up
numbered circle 32 32 talk_time '#E0E0E0' '#FFF59D' '#FFB74D' '#EF6C00'

# Fully transparent
for n in transparent_edge transparent_glow; do
  convert -size 8x8 xc:none -strip "PNG32:drawable/$n.png"
done

# Character faces (saturated) and their name plates (light tints, same order)
numbered circle 96 96 face  '#F57C00' '#1E88E5' '#8E24AA' '#00897B' '#D81B60'
numbered round  64 32 plate '#FFE0B2' '#BBDEFB' '#E1BEE7' '#B2DFDB' '#F8BBD0'

# Puzzle pictures and covering panel
numbered rect 240 240 puzzle '#E53935' '#43A047' '#1E88E5' '#FDD835' '#8E24AA' '#00ACC1'
shape rect 80 80 '#37474F' panel

# Splash / start / level-up
shape circle 200 200 '#E64A19' splash   ChatMe         white     36
shape round  240 64  '#1565C0' tapstart 'Tap to start' white     26
shape round  240 64  '#FFC107' level_up 'Level up!'    '#212121' 28

# Silent sounds: 0.1 s, 8000 Hz mono 16-bit PCM
for s in start_voice stop_voice select levelup; do
  sox -n -r 8000 -c 1 -b 16 "raw/$s.wav" trim 0 0.1
done

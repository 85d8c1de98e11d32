#!/bin/sh
# Regenerates the tiny synthetic test media in this folder (needs Debian ffmpeg).
set -e
cd "$(dirname "$0")"
rm -rf dash hls mp4 subs && mkdir -p dash hls/aes mp4 subs
FF="ffmpeg -v error -y -threads 1"
SRC="-f lavfi -i testsrc2=s=128x72:r=10:d=6 -f lavfi -i sine=f=440:r=22050:d=5.9 -f lavfi -i sine=f=880:r=22050:d=5.9"
V264="-c:v libx264 -profile:v baseline -pix_fmt yuv420p -x264-params keyint=20:min-keyint=20:scenecut=0"
AAC="-c:a aac -ac 1 -b:a 12k"
META="-metadata:s:a:0 language=en -metadata:s:a:1 language=fr"

cat > subs/en.vtt <<'EOF'
WEBVTT

00:00:00.500 --> 00:00:01.500
Hello

00:00:02.000 --> 00:00:03.000
World

00:00:03.200 --> 00:00:03.900
Bye
EOF

# DASH: video 0 (128x72) + 1 (64x36), audio 2 (en) + 3 (fr), 2 s segments.
$FF $SRC -map 0:v -map 0:v -map 1:a -map 2:a $V264 $AAC $META \
  -s:v:0 128x72 -b:v:0 24k -s:v:1 64x36 -b:v:1 12k \
  -f dash -seg_duration 2 -use_template 1 -use_timeline 1 \
  -adaptation_sets "id=0,streams=0,1 id=1,streams=2 id=2,streams=3" dash/manifest.mpd
# Side-car WebVTT text adaptation set.
cp subs/en.vtt dash/sub_en.vtt
sed -i 's#^\t</Period>#\t\t<AdaptationSet id="3" contentType="text" mimeType="text/vtt" lang="en">\n\t\t\t<Representation id="sub_en" bandwidth="256"><BaseURL>sub_en.vtt</BaseURL></Representation>\n\t\t</AdaptationSet>\n&#' dash/manifest.mpd
# Thumbnails: 2 tiles (2x2 grid of 32x18 cells), each tile 3 s => 0.75 s per thumbnail.
$FF -f lavfi -i "color=c=red:s=32x18:r=1:d=8,hue=H=2*PI*t/8,tile=2x2" -fps_mode passthrough -q:v 5 -start_number 1 dash/thumb_%d.jpg
sed 's#^\t</Period>#\t\t<AdaptationSet id="4" contentType="image" mimeType="image/jpeg">\n\t\t\t<SegmentTemplate media="thumb_$Number$.jpg" duration="3" timescale="1" startNumber="1"/>\n\t\t\t<Representation id="thumbs" bandwidth="2000" width="64" height="36">\n\t\t\t\t<EssentialProperty schemeIdUri="http://dashif.org/thumbnail_tile" value="2x2"/>\n\t\t\t</Representation>\n\t\t</AdaptationSet>\n&#' \
  dash/manifest.mpd > dash/manifest_thumbs.mpd

# HLS: two video variants sharing one audio group with two languages (TS segments).
$FF $SRC -map 0:v -map 0:v -map 1:a -map 2:a $V264 $AAC $META \
  -s:v:0 128x72 -b:v:0 24k -s:v:1 64x36 -b:v:1 12k \
  -f hls -hls_time 2 -hls_playlist_type vod -master_pl_name master.m3u8 \
  -var_stream_map "v:0,agroup:aud,name:hi v:1,agroup:aud,name:lo a:0,agroup:aud,language:en,name:en,default:yes a:1,agroup:aud,language:fr,name:fr" \
  -hls_segment_filename "hls/%v_%d.ts" hls/%v.m3u8
sed -i -e 's/NAME="audio_2"/NAME="English"/' -e 's/NAME="audio_3"/NAME="French"/' -e '/^$/d' hls/master.m3u8
sed -e '/^#EXT-X-VERSION/a #EXT-X-MEDIA:TYPE=CLOSED-CAPTIONS,GROUP-ID="cc",NAME="English",LANGUAGE="en",INSTREAM-ID="CC1"' \
  -e 's/^\(#EXT-X-STREAM-INF:.*\)$/\1,CLOSED-CAPTIONS="cc"/' hls/master.m3u8 > hls/cc_master.m3u8

# HLS AES-128: 4 s muxed TS, fixed key 000102030405060708090a0b0c0d0e0f, IV = media sequence number.
printf '\000\001\002\003\004\005\006\007\010\011\012\013\014\015\016\017' > hls/aes/key.bin
printf 'key.bin\nhls/aes/key.bin\n' > /tmp/keyinfo.$$
$FF -f lavfi -i testsrc2=s=96x54:r=10:d=4 -f lavfi -i sine=f=440:r=22050:d=4 $V264 -b:v 16k $AAC \
  -f hls -hls_time 2 -hls_playlist_type vod -hls_key_info_file /tmp/keyinfo.$$ \
  -hls_segment_filename "hls/aes/seg_%d.ts" hls/aes/media.m3u8
rm -f /tmp/keyinfo.$$

# Progressive MP4, 4 s.
$FF -f lavfi -i testsrc2=s=96x54:r=10:d=4 -f lavfi -i sine=f=440:r=22050:d=4 $V264 -b:v 16k $AAC \
  -movflags +faststart mp4/clip.mp4

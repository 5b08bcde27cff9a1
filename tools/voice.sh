#!/usr/bin/env bash
# Makes the voice clips in src/main/assets/voice: one raw 16-bit little-endian mono PCM file at
# 22050 Hz per phrase, spoken by Debian's espeak-ng (Mandarin voice cmn) and converted by sox,
# and index.tsv (key, tab, file). Needs: apt-get install espeak-ng sox
set -euo pipefail
cd "$(dirname "$0")/../src/main/assets/voice"
phrases=(零 一 二 三 四 五 六 七 八 九 十 百 千 万 亿
  声音测试 进入第 级 小盲 大盲 前注 大盲前注 现在进入中场休息 休息 分钟 秒 休息还剩 本级还剩
  本场赛事结束 本场赛事取消 本阶段时间到，请确认换挡 比赛暂停 比赛继续)
: > index.tsv
n=0
for phrase in "${phrases[@]}"; do
  n=$((n + 1)); file=$(printf 'p%02d.pcm' "$n")
  espeak-ng -v cmn -s 170 -w /tmp/voice.wav "$phrase"
  sox /tmp/voice.wav -r 22050 -c 1 -b 16 -e signed-integer -L -t raw "$file" silence 1 0.02 0.5% reverse silence 1 0.02 0.5% reverse
  printf '%s\t%s\n' "$phrase" "$file" >> index.tsv
done
rm -f /tmp/voice.wav

#!/usr/bin/env python3
"""Makes the stub's two audiobook tracks: silent MP3s (MPEG-1 Layer III, 32 kbit/s, 44.1 kHz, mono),
written frame by frame; every frame's side information is zero, so each decodes to silence."""
import os


def mp3(path, seconds):
    header = bytes([0xFF, 0xFB, 0x10, 0xC0])  # sync, MPEG-1 Layer III without CRC; 32 kbit/s, 44.1 kHz; mono
    frame_len = 144 * 32000 // 44100  # 104 bytes, no padding
    frame = header + bytes(frame_len - 4)
    frames = int(seconds * 44100 / 1152) + 1
    with open(path, 'wb') as f:
        f.write(frame * frames)


here = os.path.dirname(os.path.abspath(__file__))
mp3(os.path.join(here, 'track-1.mp3'), 12)
mp3(os.path.join(here, 'track-2.mp3'), 8)

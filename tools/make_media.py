#!/usr/bin/env python3
"""Makes the app's placeholder images (48x48 solid-colour PNGs) and its two short sounds
(0.2 s sine WAVs, 8 kHz mono 8-bit). Run once from the project root: python3 tools/make_media.py"""
import math, struct, wave, zlib

RES = "src/main/res/"
COLOURS = {
    "drawable": {
        "carroamarillo": "FFD600", "carronegro": "212121", "libre": "2E7D32", "ocupado": "C62828",
        "m1": "E53935", "m2": "D81B60", "m3": "8E24AA", "m4": "5E35B1", "m5": "3949AB",
        "m6": "1E88E5", "m7": "00897B", "m8": "43A047", "m9": "F4511E", "mm9": "6D4C41", "mm": "546E7A",
        "nofoto_2": "BDBDBD", "rutas": "00838F",
        "puntero_a_bordo": "FF6F00", "punterocarro": "1565C0", "punterodestino": "AD1457",
        "punterousuario": "00B8D4",
        "presentation_logo_arroba": "FFCDD2", "presentation_logo_car_taxis": "F8BBD0",
        "presentation_logo_city_taxi": "E1BEE7", "presentation_logo_mega_taxi_vip": "D1C4E9",
        "presentation_logo_mega_taxi_vip_user": "C5CAE9", "presentation_logo_proturismo": "BBDEFB",
        "presentation_logo_radio_taxi": "B2EBF2", "presentation_logo_renneren_user": "FFF9C4",
        "presentation_logo_taxi_contigo": "C8E6C9", "presentation_logo_taxi_cupos": "DCEDC8",
        "presentation_logo_taxi_ejecutivo": "FFE0B2", "presentation_logo_taxis_a_la_mano": "D7CCC8",
        "presentation_logo_test": "FFECB3",
    },
    "mipmap": {
        "ic_launcher": "FBC02D", "ic_launcher_2": "212121", "ic_launcher_arroba": "C62828",
        "ic_launcher_car_taxis": "AD1457", "ic_launcher_city_taxi": "6A1B9A",
        "ic_launcher_mega_taxi_vip": "283593", "ic_launcher_proturismo": "1565C0",
        "ic_launcher_radio_taxi": "00838F", "ic_launcher_taxi_contigo": "2E7D32",
        "ic_launcher_taxi_cupos": "9E9D24", "ic_launcher_taxi_ejecutivo": "EF6C00",
        "ic_launcher_taxis_a_la_mano": "4E342E",
    },
}
SOUNDS = {"new_service": 880, "alert": 440}


def png(rgb, size=48):
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    rows = (b"\0" + bytes.fromhex(rgb) * size) * size
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows, 9)) + chunk(b"IEND", b""))


for folder, names in COLOURS.items():
    for name, rgb in names.items():
        with open(RES + folder + "/" + name + ".png", "wb") as f:
            f.write(png(rgb))

for name, hz in SOUNDS.items():
    with wave.open(RES + "raw/" + name + ".wav", "wb") as w:
        w.setparams((1, 1, 8000, 0, "NONE", "not compressed"))
        w.writeframes(bytes(int(128 + 100 * math.sin(2 * math.pi * hz * i / 8000)) for i in range(1600)))

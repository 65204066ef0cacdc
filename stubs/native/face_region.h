/*
 * Stand-in for the face finder of the device's face libraries (detectFaceYSQ, faceLiveDetect).
 * Own code, not the vendor's: the "face" is the bright region of the NV21 luma plane.
 */
#ifndef FACE_REGION_H
#define FACE_REGION_H

/* Luma at or above this is part of the face. */
#define FACE_LUMA 200

/*
 * Finds the bright region of a w x h luma plane. A face needs at least 1/50 of the frame and
 * must fill at least half of its bounding box. Writes rect = {x, y, width, height}; returns 1 if found.
 */
static int find_face(const unsigned char *luma, int w, int h, int rect[4])
{
    int minx = w, miny = h, maxx = -1, maxy = -1;
    long count = 0;
    for (int y = 0; y < h; y++) {
        for (int x = 0; x < w; x++) {
            if (luma[y * w + x] >= FACE_LUMA) {
                count++;
                if (x < minx) minx = x;
                if (x > maxx) maxx = x;
                if (y < miny) miny = y;
                if (y > maxy) maxy = y;
            }
        }
    }
    if (count == 0 || count * 50 < (long) w * h
            || count * 2 < (long) (maxx - minx + 1) * (maxy - miny + 1)) {
        return 0;
    }
    rect[0] = minx;
    rect[1] = miny;
    rect[2] = maxx - minx + 1;
    rect[3] = maxy - miny + 1;
    return 1;
}

#endif

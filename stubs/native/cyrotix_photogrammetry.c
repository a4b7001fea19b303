/*
 * Stand-in for libcyrotix_photogrammetry.so, the app's native C++/OpenCV reconstruction engine
 * (the JNI functions of photogrammetry/NativePhotogrammetry.kt). It does no feature matching or
 * bundle adjustment: every input image is decoded through the platform's BitmapFactory (called back
 * through JNI) and treated as a nadir view of a ground plane. Each camera sits at its GPS position
 * (east/north metres around the mean GPS position), or along a line when it has none, at a nominal
 * distance above the plane (40 m aerial, 3 m otherwise). From those views it writes what the flags ask
 * for: point_cloud.ply (image pixels laid on the plane), textured_mesh.glb (vertex-coloured grids),
 * orthophoto.tif (RGBA GeoTIFF, nearest-camera mosaic), dsm.tif (float32 GeoTIFF), colmap_undistorted/
 * (COLMAP text model plus copies of the images) and gaussian_splat.ply (one splat per point). Progress
 * goes through the listener, which can cancel; the result is the JSON NativePhotogrammetry.parseResult
 * reads.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

#define SMALL 128 /* long edge of the kept copy of each image */

typedef struct {
    int ok, w, h;          /* kept copy size */
    uint32_t *px;          /* ARGB */
    double e, n, z;        /* camera centre, metres */
    double fw, fh;         /* ground footprint, metres */
    int fullW, fullH;
    double focal;
    const char *path;
} View;

typedef struct { float x, y, z; uint8_t r, g, b; } Point;

static jboolean progress(JNIEnv *env, jobject listener, const char *stage, float fraction) {
    if (!listener) return JNI_TRUE;
    jclass c = (*env)->GetObjectClass(env, listener);
    jmethodID m = (*env)->GetMethodID(env, c, "onProgress", "(Ljava/lang/String;F)Z");
    jstring s = (*env)->NewStringUTF(env, stage);
    jboolean go = (*env)->CallBooleanMethod(env, listener, m, s, fraction);
    (*env)->DeleteLocalRef(env, s);
    (*env)->DeleteLocalRef(env, c);
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); return JNI_FALSE; }
    return go;
}

/* Decodes with BitmapFactory and keeps a box-filtered copy whose long edge is at most SMALL. */
static int decode(JNIEnv *env, const char *path, int longEdge, View *v) {
    jclass bf = (*env)->FindClass(env, "android/graphics/BitmapFactory");
    jclass oc = (*env)->FindClass(env, "android/graphics/BitmapFactory$Options");
    jclass bc = (*env)->FindClass(env, "android/graphics/Bitmap");
    jobject opts = (*env)->NewObject(env, oc, (*env)->GetMethodID(env, oc, "<init>", "()V"));
    int sample = longEdge / (SMALL * 2);
    (*env)->SetIntField(env, opts, (*env)->GetFieldID(env, oc, "inSampleSize", "I"), sample < 1 ? 1 : sample);
    jstring jp = (*env)->NewStringUTF(env, path);
    jobject bmp = (*env)->CallStaticObjectMethod(env, bf, (*env)->GetStaticMethodID(env, bf, "decodeFile",
        "(Ljava/lang/String;Landroid/graphics/BitmapFactory$Options;)Landroid/graphics/Bitmap;"), jp, opts);
    int ok = 0;
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    else if (bmp) {
        int w = (*env)->CallIntMethod(env, bmp, (*env)->GetMethodID(env, bc, "getWidth", "()I"));
        int h = (*env)->CallIntMethod(env, bmp, (*env)->GetMethodID(env, bc, "getHeight", "()I"));
        jintArray arr = (*env)->NewIntArray(env, w * h);
        (*env)->CallVoidMethod(env, bmp, (*env)->GetMethodID(env, bc, "getPixels", "([IIIIIII)V"), arr, 0, w, 0, 0, w, h);
        (*env)->CallVoidMethod(env, bmp, (*env)->GetMethodID(env, bc, "recycle", "()V"));
        if (!(*env)->ExceptionCheck(env) && w > 0 && h > 0) {
            jint *src = (*env)->GetIntArrayElements(env, arr, NULL);
            int step = ((w > h ? w : h) + SMALL - 1) / SMALL;
            v->w = (w + step - 1) / step; v->h = (h + step - 1) / step;
            v->px = malloc(sizeof(uint32_t) * v->w * v->h);
            for (int y = 0; y < v->h; y++) for (int x = 0; x < v->w; x++) {
                unsigned sr = 0, sg = 0, sb = 0, cnt = 0;
                for (int yy = y * step; yy < (y + 1) * step && yy < h; yy++)
                    for (int xx = x * step; xx < (x + 1) * step && xx < w; xx++) {
                        uint32_t p = (uint32_t) src[yy * w + xx];
                        sr += (p >> 16) & 255; sg += (p >> 8) & 255; sb += p & 255; cnt++;
                    }
                v->px[y * v->w + x] = 0xff000000u | (sr / cnt) << 16 | (sg / cnt) << 8 | (sb / cnt);
            }
            (*env)->ReleaseIntArrayElements(env, arr, src, JNI_ABORT);
            ok = 1;
        } else (*env)->ExceptionClear(env);
        (*env)->DeleteLocalRef(env, arr);
        (*env)->DeleteLocalRef(env, bmp);
    }
    (*env)->DeleteLocalRef(env, jp);
    (*env)->DeleteLocalRef(env, opts);
    (*env)->DeleteLocalRef(env, bf);
    (*env)->DeleteLocalRef(env, oc);
    (*env)->DeleteLocalRef(env, bc);
    return ok;
}

/* Colour of the view at ground point (e, n), or 0 when the point lies outside its footprint. */
static uint32_t sample_at(const View *v, double e, double n) {
    double u = (e - (v->e - v->fw / 2)) / v->fw, t = ((v->n + v->fh / 2) - n) / v->fh;
    if (u < 0 || u >= 1 || t < 0 || t >= 1) return 0;
    return v->px[(int) (t * v->h) * v->w + (int) (u * v->w)];
}

static const View *nearest(const View *views, int count, double e, double n) {
    const View *best = NULL; double bd = 1e300;
    for (int i = 0; i < count; i++) {
        const View *v = &views[i];
        if (!v->ok || fabs(e - v->e) > v->fw / 2 || fabs(n - v->n) > v->fh / 2) continue;
        double d = (e - v->e) * (e - v->e) + (n - v->n) * (n - v->n);
        if (d < bd) { bd = d; best = v; }
    }
    return best;
}

static void put16(FILE *f, uint16_t v) { fwrite(&v, 2, 1, f); }
static void put32(FILE *f, uint32_t v) { fwrite(&v, 4, 1, f); }

/* Baseline little-endian TIFF, one strip, with GeoTIFF tags (WGS84) when georeferenced. */
static int write_tiff(const char *path, int w, int h, int spp, int bits, int floatData, const void *data,
                      int geo, double lonW, double latN, double degE, double degN, const char *nodata) {
    FILE *f = fopen(path, "wb");
    if (!f) return 0;
    uint32_t bytes = (uint32_t) w * h * spp * (bits / 8), ifd = 8 + bytes + (bytes & 1);
    uint16_t keys[] = {1, 1, 0, 3, 1024, 0, 1, 2, 1025, 0, 1, 1, 2048, 0, 1, 4326};
    double scale[] = {degE, degN, 0}, tie[] = {0, 0, 0, lonW, latN, 0};
    int count = 11 + (spp == 4) + (floatData != 0) + (geo ? 3 : 0) + (nodata != NULL);
    uint32_t extra = ifd + 2 + count * 12 + 4, next = extra;
    uint32_t bpsOff = 0, scaleOff = 0, tieOff = 0, keysOff = 0, ndOff = 0;
    if (spp > 1) { bpsOff = next; next += 2 * spp; }
    if (geo) { scaleOff = next; next += 24; tieOff = next; next += 48; keysOff = next; next += sizeof keys; }
    if (nodata) { ndOff = next; next += strlen(nodata) + 1; }
    fwrite("II*\0", 1, 4, f); put32(f, ifd);
    fwrite(data, 1, bytes, f);
    if (bytes & 1) fputc(0, f);
    put16(f, (uint16_t) count);
#define TAG(t, ty, n, v) do { put16(f, t); put16(f, ty); put32(f, n); put32(f, v); } while (0)
    TAG(256, 4, 1, w); TAG(257, 4, 1, h);
    TAG(258, 3, spp, spp > 1 ? bpsOff : (uint32_t) bits);
    TAG(259, 3, 1, 1); TAG(262, 3, 1, spp > 1 ? 2 : 1);
    TAG(273, 4, 1, 8); TAG(277, 3, 1, spp); TAG(278, 4, 1, h); TAG(279, 4, 1, bytes);
    TAG(284, 3, 1, 1); TAG(296, 3, 1, 1);
    if (spp == 4) TAG(338, 3, 1, 2);
    if (floatData) TAG(339, 3, 1, 3);
    if (geo) { TAG(33550, 12, 3, scaleOff); TAG(33922, 12, 6, tieOff); TAG(34735, 3, 16, keysOff); }
    if (nodata) TAG(42113, 2, strlen(nodata) + 1, ndOff);
#undef TAG
    put32(f, 0);
    for (int i = 0; i < spp && spp > 1; i++) put16(f, (uint16_t) bits);
    if (geo) { fwrite(scale, 8, 3, f); fwrite(tie, 8, 6, f); fwrite(keys, 2, 16, f); }
    if (nodata) fwrite(nodata, 1, strlen(nodata) + 1, f);
    return fclose(f) == 0;
}

/* glTF 2.0 binary: one primitive with POSITION, COLOR_0 and uint32 indices. */
static int write_glb(const char *path, const Point *pts, int np, const uint32_t *idx, int ni) {
    float mn[3] = {1e30f, 1e30f, 1e30f}, mx[3] = {-1e30f, -1e30f, -1e30f};
    for (int i = 0; i < np; i++) {
        float p[3] = {pts[i].x, pts[i].z, -pts[i].y}; /* glTF is Y-up */
        for (int k = 0; k < 3; k++) { if (p[k] < mn[k]) mn[k] = p[k]; if (p[k] > mx[k]) mx[k] = p[k]; }
    }
    uint32_t posB = np * 12, colB = np * 12, idxB = ni * 4, bin = posB + colB + idxB;
    char json[2048];
    int jl = snprintf(json, sizeof json,
        "{\"asset\":{\"version\":\"2.0\",\"generator\":\"cyrotix stand-in\"},\"scene\":0,\"scenes\":[{\"nodes\":[0]}],"
        "\"nodes\":[{\"mesh\":0}],\"meshes\":[{\"primitives\":[{\"attributes\":{\"POSITION\":0,\"COLOR_0\":1},\"indices\":2}]}],"
        "\"accessors\":[{\"bufferView\":0,\"componentType\":5126,\"count\":%d,\"type\":\"VEC3\",\"min\":[%g,%g,%g],\"max\":[%g,%g,%g]},"
        "{\"bufferView\":1,\"componentType\":5126,\"count\":%d,\"type\":\"VEC3\"},"
        "{\"bufferView\":2,\"componentType\":5125,\"count\":%d,\"type\":\"SCALAR\"}],"
        "\"bufferViews\":[{\"buffer\":0,\"byteOffset\":0,\"byteLength\":%u},{\"buffer\":0,\"byteOffset\":%u,\"byteLength\":%u},"
        "{\"buffer\":0,\"byteOffset\":%u,\"byteLength\":%u}],\"buffers\":[{\"byteLength\":%u}]}",
        np, mn[0], mn[1], mn[2], mx[0], mx[1], mx[2], np, ni, posB, posB, colB, posB + colB, idxB, bin);
    while (jl % 4) json[jl++] = ' ';
    FILE *f = fopen(path, "wb");
    if (!f) return 0;
    fwrite("glTF", 1, 4, f); put32(f, 2); put32(f, 12 + 8 + jl + 8 + bin);
    put32(f, jl); fwrite("JSON", 1, 4, f); fwrite(json, 1, jl, f);
    put32(f, bin); fwrite("BIN\0", 1, 4, f);
    for (int i = 0; i < np; i++) { float p[3] = {pts[i].x, pts[i].z, -pts[i].y}; fwrite(p, 4, 3, f); }
    for (int i = 0; i < np; i++) { float c[3] = {pts[i].r / 255.f, pts[i].g / 255.f, pts[i].b / 255.f}; fwrite(c, 4, 3, f); }
    fwrite(idx, 4, ni, f);
    return fclose(f) == 0;
}

static int write_points(const char *path, const Point *pts, int np) {
    FILE *f = fopen(path, "wb");
    if (!f) return 0;
    fprintf(f, "ply\nformat binary_little_endian 1.0\nelement vertex %d\nproperty float x\nproperty float y\n"
               "property float z\nproperty uchar red\nproperty uchar green\nproperty uchar blue\nend_header\n", np);
    for (int i = 0; i < np; i++) { fwrite(&pts[i].x, 4, 3, f); fwrite(&pts[i].r, 1, 3, f); }
    return fclose(f) == 0;
}

/* 3DGS PLY as the viewer and trainers read it: degree-0 colour, logit opacity, log scale. */
static int write_splats(const char *path, const Point *pts, int np, float scale) {
    FILE *f = fopen(path, "wb");
    if (!f) return 0;
    fprintf(f, "ply\nformat binary_little_endian 1.0\nelement vertex %d\n", np);
    const char *names[] = {"x", "y", "z", "f_dc_0", "f_dc_1", "f_dc_2", "opacity", "scale_0", "scale_1", "scale_2",
                           "rot_0", "rot_1", "rot_2", "rot_3"};
    for (int k = 0; k < 14; k++) fprintf(f, "property float %s\n", names[k]);
    fputs("end_header\n", f);
    float ls = logf(scale);
    for (int i = 0; i < np; i++) {
        const Point *p = &pts[i];
        float row[14] = {p->x, p->y, p->z, (p->r / 255.f - .5f) / .28209479f, (p->g / 255.f - .5f) / .28209479f,
                         (p->b / 255.f - .5f) / .28209479f, 2.f, ls, ls, ls - 2.f, 1, 0, 0, 0};
        fwrite(row, 4, 14, f);
    }
    return fclose(f) == 0;
}

static int copy_file(const char *from, const char *to) {
    FILE *in = fopen(from, "rb"), *out = in ? fopen(to, "wb") : NULL;
    char buf[65536]; size_t n; int ok = in && out;
    while (ok && (n = fread(buf, 1, sizeof buf, in)) > 0) ok = fwrite(buf, 1, n, out) == n;
    if (in) fclose(in);
    if (out && fclose(out) != 0) ok = 0;
    return ok;
}

JNIEXPORT jstring JNICALL Java_app_cyrotix_capture_photogrammetry_NativePhotogrammetry_buildInfo(JNIEnv *env, jobject self) {
    (void) self;
    return (*env)->NewStringUTF(env, "cyrotix_photogrammetry stand-in 1.0 (C, gcc " __VERSION__ "; planar nadir model, sense OpenCV)");
}

#define FAIL(m) do { snprintf(json, sizeof json, "{\"ok\":false,\"message\":\"%s\",\"imagesTotal\":%d,\"imagesRegistered\":%d}", m, n, reg); goto done; } while (0)

JNIEXPORT jstring JNICALL Java_app_cyrotix_capture_photogrammetry_NativePhotogrammetry_reconstruct(
    JNIEnv *env, jobject self, jstring jOut, jstring jRoot, jobjectArray jPaths, jintArray jW, jintArray jH,
    jdoubleArray jFocal, jdoubleArray jLat, jdoubleArray jLon, jdoubleArray jAlt, jbooleanArray jGps,
    jint featureMaxSide, jint maxFeatures, jint matchWindow, jboolean dense, jint denseMaxSide, jint maxDenseImages,
    jboolean exportPointCloud, jboolean exportMesh, jboolean exportOrtho, jboolean exportDsm, jboolean exportColmap,
    jboolean exportSplat, jboolean aerial, jint meshTextureSize, jdouble gsd, jboolean hasFallback,
    jdouble fLat, jdouble fLon, jdouble fAlt, jobject listener) {
    (void) self; (void) jRoot; (void) featureMaxSide; (void) maxFeatures; (void) matchWindow; (void) meshTextureSize;
    char json[2048], path[4096], msg[128];
    const char *out = (*env)->GetStringUTFChars(env, jOut, NULL);
    int n = (*env)->GetArrayLength(env, jPaths), reg = 0, np = 0, ni = 0, ow = 0, oh = 0, gps = 0;
    View *views = calloc(n ? n : 1, sizeof(View));
    Point *pts = NULL; uint32_t *idx = NULL;
    jint *W = (*env)->GetIntArrayElements(env, jW, NULL), *H = (*env)->GetIntArrayElements(env, jH, NULL);
    jdouble *F = (*env)->GetDoubleArrayElements(env, jFocal, NULL), *La = (*env)->GetDoubleArrayElements(env, jLat, NULL);
    jdouble *Lo = (*env)->GetDoubleArrayElements(env, jLon, NULL), *Al = (*env)->GetDoubleArrayElements(env, jAlt, NULL);
    jboolean *G = (*env)->GetBooleanArrayElements(env, jGps, NULL);
    double refLat = fLat, refLon = fLon, refAlt = fAlt, dist = aerial ? 40.0 : 3.0, gsdOut = 0;

    for (int i = 0; i < n; i++) if (G[i]) { if (!gps++) refLat = refLon = refAlt = 0; refLat += La[i]; refLon += Lo[i]; refAlt += Al[i]; }
    if (gps) { refLat /= gps; refLon /= gps; refAlt /= gps; }
    int georef = gps > 0 || hasFallback;
    double mE = 111320.0 * cos(refLat * M_PI / 180.0), mN = 110540.0;

    for (int i = 0; i < n; i++) {
        snprintf(msg, sizeof msg, "Llegint imatges (%d/%d)…", i + 1, n);
        if (!progress(env, listener, msg, 0.05f + 0.4f * i / n)) FAIL("Reconstrucció cancel·lada.");
        View *v = &views[i];
        jstring jp = (*env)->GetObjectArrayElement(env, jPaths, i);
        const char *utf = (*env)->GetStringUTFChars(env, jp, NULL);
        v->path = strdup(utf);
        (*env)->ReleaseStringUTFChars(env, jp, utf);
        (*env)->DeleteLocalRef(env, jp);
        v->fullW = W[i]; v->fullH = H[i]; v->focal = F[i] > 0 ? F[i] : 0.82 * (W[i] > H[i] ? W[i] : H[i]);
        v->ok = decode(env, v->path, W[i] > H[i] ? W[i] : H[i], v);
        if (!v->ok) continue;
        v->fw = dist * W[i] / v->focal; v->fh = v->fw * H[i] / W[i];
        if (G[i]) { v->e = (Lo[i] - refLon) * mE; v->n = (La[i] - refLat) * mN; v->z = Al[i] - refAlt; }
        else { v->e = reg * v->fw * 0.3; v->n = 0; v->z = 0; }
        reg++;
    }
    if (reg < 2) FAIL("No s’han pogut orientar prou imatges (calen com a mínim 2 llegibles).");
    if (!progress(env, listener, "Orientant càmeres…", 0.5f)) FAIL("Reconstrucció cancel·lada.");

    /* Grid samples of every view laid on the plane under its camera (dense: finer grid). */
    int grid = dense ? denseMaxSide / 20 : 8;
    if (grid < 8) grid = 8;
    if (grid > 64) grid = 64;
    int denseViews = 0, sparse = reg * 8 * 8;
    pts = malloc(sizeof(Point) * (size_t) n * grid * grid);
    idx = malloc(sizeof(uint32_t) * (size_t) n * grid * grid * 6);
    for (int i = 0; i < n; i++) {
        View *v = &views[i];
        if (!v->ok) continue;
        int g = dense && denseViews++ >= maxDenseImages ? 8 : grid, base = np;
        for (int y = 0; y < g; y++) for (int x = 0; x < g; x++) {
            uint32_t c = v->px[(y * v->h / g) * v->w + x * v->w / g];
            Point p = {(float) (v->e - v->fw / 2 + v->fw * (x + .5) / g), (float) (v->n + v->fh / 2 - v->fh * (y + .5) / g),
                       (float) (v->z - dist), (uint8_t) (c >> 16), (uint8_t) (c >> 8), (uint8_t) c};
            pts[np++] = p;
            if (x && y) {
                uint32_t a = base + (y - 1) * g + x - 1, b = a + 1, d = base + y * g + x - 1, e = d + 1;
                idx[ni++] = a; idx[ni++] = d; idx[ni++] = b; idx[ni++] = b; idx[ni++] = d; idx[ni++] = e;
            }
        }
    }
    if (exportPointCloud) {
        if (!progress(env, listener, "Densificant el núvol de punts…", 0.6f)) FAIL("Reconstrucció cancel·lada.");
        snprintf(path, sizeof path, "%s/point_cloud.ply", out);
        if (!write_points(path, pts, np)) FAIL("No s’ha pogut escriure el núvol de punts.");
    }
    if (exportMesh) {
        if (!progress(env, listener, "Generant la malla 3D…", 0.7f)) FAIL("Reconstrucció cancel·lada.");
        snprintf(path, sizeof path, "%s/textured_mesh.glb", out);
        if (!write_glb(path, pts, np, idx, ni)) FAIL("No s’ha pogut escriure la malla.");
    }
    if (exportOrtho || exportDsm) {
        if (!progress(env, listener, "Generant ortofoto i MDS…", 0.8f)) FAIL("Reconstrucció cancel·lada.");
        double minE = 1e300, maxE = -1e300, minN = 1e300, maxN = -1e300;
        for (int i = 0; i < n; i++) if (views[i].ok) {
            View *v = &views[i];
            if (v->e - v->fw / 2 < minE) minE = v->e - v->fw / 2;
            if (v->e + v->fw / 2 > maxE) maxE = v->e + v->fw / 2;
            if (v->n - v->fh / 2 < minN) minN = v->n - v->fh / 2;
            if (v->n + v->fh / 2 > maxN) maxN = v->n + v->fh / 2;
        }
        double span = fmax(maxE - minE, maxN - minN);
        gsdOut = gsd > 0 ? gsd : span / 1024;
        if (span / gsdOut > 8192) gsdOut = span / 8192;
        ow = (int) ceil((maxE - minE) / gsdOut); oh = (int) ceil((maxN - minN) / gsdOut);
        if (ow < 1) ow = 1;
        if (oh < 1) oh = 1;
        uint8_t *rgba = calloc((size_t) ow * oh, 4);
        float *dsm = malloc(sizeof(float) * ow * oh);
        for (int y = 0; y < oh; y++) for (int x = 0; x < ow; x++) {
            double e = minE + (x + .5) * gsdOut, nn = maxN - (y + .5) * gsdOut;
            const View *v = nearest(views, n, e, nn);
            uint32_t c = v ? sample_at(v, e, nn) : 0;
            uint8_t *o = &rgba[((size_t) y * ow + x) * 4];
            o[0] = c >> 16; o[1] = c >> 8; o[2] = c; o[3] = c >> 24;
            dsm[(size_t) y * ow + x] = v ? (float) (refAlt + v->z - dist) : -9999.f;
        }
        double lonW = refLon + minE / mE, latN = refLat + maxN / mN;
        snprintf(path, sizeof path, "%s/orthophoto.tif", out);
        int ok = !exportOrtho || write_tiff(path, ow, oh, 4, 8, 0, rgba, georef, lonW, latN, gsdOut / mE, gsdOut / mN, NULL);
        snprintf(path, sizeof path, "%s/dsm.tif", out);
        ok = ok && (!exportDsm || write_tiff(path, ow, oh, 1, 32, 1, dsm, georef, lonW, latN, gsdOut / mE, gsdOut / mN, "-9999"));
        free(rgba); free(dsm);
        if (!ok) FAIL("No s’ha pogut escriure el GeoTIFF.");
    }
    if (exportColmap) {
        if (!progress(env, listener, "Exportant el conjunt COLMAP…", 0.85f)) FAIL("Reconstrucció cancel·lada.");
        snprintf(path, sizeof path, "%s/colmap_undistorted", out); mkdir(path, 0755);
        snprintf(path, sizeof path, "%s/colmap_undistorted/images", out); mkdir(path, 0755);
        snprintf(path, sizeof path, "%s/colmap_undistorted/sparse", out); mkdir(path, 0755);
        snprintf(path, sizeof path, "%s/colmap_undistorted/sparse/0", out); mkdir(path, 0755);
        char p2[4096], p3[4096];
        snprintf(path, sizeof path, "%s/colmap_undistorted/sparse/0/cameras.txt", out);
        snprintf(p2, sizeof p2, "%s/colmap_undistorted/sparse/0/images.txt", out);
        snprintf(p3, sizeof p3, "%s/colmap_undistorted/sparse/0/points3D.txt", out);
        FILE *cams = fopen(path, "w"), *imgs = fopen(p2, "w"), *p3d = fopen(p3, "w");
        int ok = cams && imgs && p3d;
        for (int i = 0, id = 1; ok && i < n; i++) if (views[i].ok) {
            View *v = &views[i];
            const char *slash = strrchr(v->path, '/'), *ext = strrchr(v->path, '.');
            char name[64];
            snprintf(name, sizeof name, "%04d%s", id, ext && (!slash || ext > slash) ? ext : ".jpg");
            fprintf(cams, "%d PINHOLE %d %d %.3f %.3f %.3f %.3f\n", id, v->fullW, v->fullH, v->focal, v->focal, v->fullW / 2.0, v->fullH / 2.0);
            /* Nadir camera: 180 degrees about x, so t = -R C = (-e, n, z). */
            fprintf(imgs, "%d 0 1 0 0 %.4f %.4f %.4f %d %s\n\n", id, -v->e, v->n, v->z, id, name);
            snprintf(p2, sizeof p2, "%s/colmap_undistorted/images/%s", out, name);
            ok = copy_file(v->path, p2);
            id++;
        }
        for (int i = 0; ok && i < np; i += np > 20000 ? np / 20000 : 1)
            fprintf(p3d, "%d %.4f %.4f %.4f %d %d %d 0\n", i + 1, pts[i].x, pts[i].y, pts[i].z, pts[i].r, pts[i].g, pts[i].b);
        if (cams) fclose(cams);
        if (imgs) fclose(imgs);
        if (p3d) fclose(p3d);
        if (!ok) FAIL("No s’ha pogut exportar el conjunt COLMAP.");
    }
    if (exportSplat) {
        if (!progress(env, listener, "Generant el Gaussian Splat…", 0.9f)) FAIL("Reconstrucció cancel·lada.");
        snprintf(path, sizeof path, "%s/gaussian_splat.ply", out);
        if (!write_splats(path, pts, np > 600000 ? 600000 : np, (float) (views[0].ok ? views[0].fw : dist) / grid / 2)) FAIL("No s’ha pogut escriure el Gaussian Splat.");
    }
    if (!progress(env, listener, "Reconstrucció finalitzada", 1.0f)) FAIL("Reconstrucció cancel·lada.");
    snprintf(json, sizeof json,
        "{\"ok\":true,\"message\":\"\",\"imagesTotal\":%d,\"imagesRegistered\":%d,\"sparsePoints\":%d,\"densePoints\":%d,"
        "\"meshTriangles\":%d,\"orthoWidth\":%d,\"orthoHeight\":%d,\"orthoGsdMetres\":%.6f,\"meanReprojError\":0.0,"
        "\"scaleSource\":\"%s\",\"georeferenced\":%s,\"refLat\":%.9f,\"refLon\":%.9f,\"refAlt\":%.3f,"
        "\"hasPointCloud\":%s,\"hasMeshGlb\":%s,\"hasOrthophoto\":%s,\"hasDsm\":%s,\"hasColmapDataset\":%s,\"hasGaussianSplat\":%s}",
        n, reg, sparse, dense ? np : 0, exportMesh ? ni / 3 : 0, exportOrtho ? ow : 0, exportOrtho ? oh : 0,
        exportOrtho || exportDsm ? gsdOut : 0.0, gps ? "gps" : "none", georef ? "true" : "false", refLat, refLon, refAlt,
        exportPointCloud ? "true" : "false", exportMesh ? "true" : "false", exportOrtho ? "true" : "false",
        exportDsm ? "true" : "false", exportColmap ? "true" : "false", exportSplat ? "true" : "false");
done:
    for (int i = 0; i < n; i++) { free(views[i].px); free((void *) views[i].path); }
    free(views); free(pts); free(idx);
    (*env)->ReleaseIntArrayElements(env, jW, W, JNI_ABORT); (*env)->ReleaseIntArrayElements(env, jH, H, JNI_ABORT);
    (*env)->ReleaseDoubleArrayElements(env, jFocal, F, JNI_ABORT); (*env)->ReleaseDoubleArrayElements(env, jLat, La, JNI_ABORT);
    (*env)->ReleaseDoubleArrayElements(env, jLon, Lo, JNI_ABORT); (*env)->ReleaseDoubleArrayElements(env, jAlt, Al, JNI_ABORT);
    (*env)->ReleaseBooleanArrayElements(env, jGps, G, JNI_ABORT);
    (*env)->ReleaseStringUTFChars(env, jOut, out);
    return (*env)->NewStringUTF(env, json);
}

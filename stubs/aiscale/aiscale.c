// Stand-in for libaiscale.so, the vendor's native produce recogniser that AiDylib loads through
// JNA: features from an NV21 frame and a nearest-neighbour store saved to a file.
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define G 8 /* luma grid */
#define C 4 /* chroma grid */
#define D (G * G + 2 * C * C)

static char home[4096], store[4096];
static float feature[D];
static int64_t *ids;
static float *feats;
static long n, cap;

void AISInit(const char *path) { snprintf(home, sizeof home, "%s", path ? path : ""); }

static void add(int64_t id, const float *f) {
  if (n == cap) {
    cap = cap ? cap * 2 : 64;
    ids = realloc(ids, cap * sizeof *ids);
    feats = realloc(feats, cap * D * sizeof *feats);
  }
  ids[n] = id;
  memcpy(feats + n++ * D, f, D * sizeof *f);
}

/* Means of an 8x8 grid of luma and 4x4 grids of U and V, each scaled to 0..1. */
float *AISGetFeatureFromNV21(const unsigned char *b, int w, int h, int saveImage) {
  double s[D] = {0};
  long c[D] = {0};
  for (int y = 0; y < h; y++)
    for (int x = 0; x < w; x++) {
      int k = y * G / h * G + x * G / w;
      s[k] += b[y * w + x];
      c[k]++;
    }
  const unsigned char *vu = b + w * h;
  for (int y = 0; y < h / 2; y++)
    for (int x = 0; x < w / 2; x++) {
      int k = G * G + 2 * (y * C / (h / 2) * C + x * C / (w / 2));
      s[k] += vu[y * w + 2 * x + 1];
      s[k + 1] += vu[y * w + 2 * x];
      c[k]++, c[k + 1]++;
    }
  for (int k = 0; k < D; k++) feature[k] = c[k] ? s[k] / c[k] / 255 : 0;
  if (saveImage && home[0]) {
    char p[4200];
    snprintf(p, sizeof p, "%slast.nv21", home);
    FILE *f = fopen(p, "wb");
    if (f) fwrite(b, 1, (size_t)w * h * 3 / 2, f), fclose(f);
  }
  return feature;
}

int AISDBInit(const char *subName, int64_t *recordCount) {
  snprintf(store, sizeof store, "%sfeatures.db", subName);
  n = 0;
  FILE *f = fopen(store, "rb");
  if (f) {
    int64_t id;
    float v[D];
    while (fread(&id, sizeof id, 1, f) == 1 && fread(v, sizeof *v, D, f) == D) add(id, v);
    fclose(f);
  }
  if (recordCount) *recordCount = n;
  return 1;
}

void AISDBAdd(const float *f, const int64_t *indexes, int64_t length) {
  for (int64_t i = 0; i < length; i++) add(indexes[i], f + i * D);
}

void AISDBRemove(const int64_t *indexes, int64_t length) {
  long m = 0;
  for (long i = 0; i < n; i++) {
    int64_t j = 0;
    while (j < length && indexes[j] != ids[i]) j++;
    if (j < length) continue;
    ids[m] = ids[i];
    memmove(feats + m++ * D, feats + i * D, D * sizeof *feats);
  }
  n = m;
}

void AISDBSave(void) {
  FILE *f = fopen(store, "wb");
  if (!f) return;
  for (long i = 0; i < n; i++) fwrite(ids + i, sizeof *ids, 1, f), fwrite(feats + i * D, sizeof *feats, D, f);
  fclose(f);
}

/* Similarity 1 / (1 + 100 * mean squared distance): 1 for the same picture, towards 0 as they differ. */
void AISDBSearch(const float *f, int featureCount, int searchCount, int64_t *result,
                 float *confidence, int64_t *resultCount) {
  long m = 0;
  for (long i = 0; i < n; i++) {
    double d = 0;
    for (int k = 0; k < D; k++) d += (f[k] - feats[i * D + k]) * (f[k] - feats[i * D + k]);
    float s = 1 / (1 + 100 * d / D);
    long j = m < searchCount ? m++ : searchCount;
    for (; j > 0 && confidence[j - 1] < s; j--)
      if (j < searchCount) confidence[j] = confidence[j - 1], result[j] = result[j - 1];
    if (j < searchCount) confidence[j] = s, result[j] = ids[i];
  }
  *resultCount = m;
}

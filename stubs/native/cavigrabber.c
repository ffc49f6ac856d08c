/*
 * Stand-in for the DirectShow capture library "CAVIGrabber" (no DirectShow on this machine). It
 * provides the functions that domain/dshow/CaviGrabberJna declares and lists one capture device
 * with three resolutions. Between startCapture and stopCapture its own thread hands each frame to
 * the registered callback at the resolution's frame rate: RGB24 frames (BGR bytes) that it draws
 * with a moving pattern, or MJPEG frames that are the bytes of the JPEG file named by the
 * environment variable CAVIGRABBER_JPEG (default: cavigrabber.jpg in the working directory, read
 * at each startCapture; it should be 640x480). The property-page calls just return.
 * Built by stubs/build.sh into libcache/cavigrabber/<platform>/, where DynamicLibs
 * (CaviGrabberLibrary) loads it.
 */
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define MAX_DEVICES 64
#define MAX_RESOLUTIONS 1024
#define SUBTYPE_RGB24 5
#define SUBTYPE_MJPEG 7

typedef struct { int index; char name[128]; } device_info;
typedef struct { int index, width, height, depth; float fps; int subType; } resolution;
typedef void (*frame_callback)(uint8_t *data, int length);

static device_info devices[MAX_DEVICES];
static resolution resolutions[MAX_RESOLUTIONS];
static int current, opened, capturing;
static frame_callback callback;
static pthread_t thread;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

void init(void) {
	for (int i = 0; i < MAX_DEVICES; i++) devices[i].index = -1;
	for (int i = 0; i < MAX_RESOLUTIONS; i++) resolutions[i].index = -1;
	devices[0].index = 0;
	strcpy(devices[0].name, "Stand-in Capture Device");
	resolution modes[] = {
		{ 0, 640, 480, 24, 30.0f, SUBTYPE_RGB24 },
		{ 1, 320, 240, 24, 30.0f, SUBTYPE_RGB24 },
		{ 2, 640, 480, 24, 30.0f, SUBTYPE_MJPEG },
	};
	memcpy(resolutions, modes, sizeof modes);
}

void *listDevices(void) {
	if (devices[0].index != 0) init();
	return devices;
}

int openDevice(int index) {
	if (index != 0) return 0;
	opened = 1;
	return 1;
}

void setFrameArrivedCallback(int index, frame_callback cb) {
	if (index == 0) callback = cb;
}

void *getResolutions(int index) {
	(void) index;
	return resolutions;
}

void *getResolution(int index) {
	(void) index;
	return &resolutions[current];
}

void setResolution(int index, int resIndex) {
	pthread_mutex_lock(&lock);
	if (index == 0 && resIndex >= 0 && resIndex < MAX_RESOLUTIONS && resolutions[resIndex].index != -1)
		current = resIndex;
	pthread_mutex_unlock(&lock);
}

void showFilterProperties(int index) { (void) index; }

void showCapturePinProperties(int index) { (void) index; }

/* Reads the whole JPEG file; NULL when it cannot be read. */
static uint8_t *read_jpeg(long *length) {
	const char *path = getenv("CAVIGRABBER_JPEG");
	FILE *file = fopen(path ? path : "cavigrabber.jpg", "rb");
	if (!file) return NULL;
	fseek(file, 0, SEEK_END);
	*length = ftell(file);
	rewind(file);
	uint8_t *data = malloc(*length);
	if (fread(data, 1, *length, file) != (size_t) *length) {
		free(data);
		data = NULL;
	}
	fclose(file);
	return data;
}

static void *capture_loop(void *unused) {
	(void) unused;
	long jpeg_length = 0;
	uint8_t *jpeg = read_jpeg(&jpeg_length);
	uint8_t *rgb = NULL;
	struct timespec due;
	clock_gettime(CLOCK_MONOTONIC, &due);
	for (long f = 0;; f++) {
		pthread_mutex_lock(&lock);
		int run = capturing;
		resolution mode = resolutions[current];
		frame_callback cb = callback;
		pthread_mutex_unlock(&lock);
		if (!run) break;

		/* One period after the last frame, or now when the callback fell behind. */
		struct timespec now;
		clock_gettime(CLOCK_MONOTONIC, &now);
		due.tv_nsec += (long) (1e9 / mode.fps);
		due.tv_sec += due.tv_nsec / 1000000000;
		due.tv_nsec %= 1000000000;
		if (now.tv_sec > due.tv_sec || (now.tv_sec == due.tv_sec && now.tv_nsec > due.tv_nsec))
			due = now;
		clock_nanosleep(CLOCK_MONOTONIC, TIMER_ABSTIME, &due, NULL);
		if (!cb) continue;

		if (mode.subType == SUBTYPE_MJPEG) {
			if (jpeg) cb(jpeg, (int) jpeg_length);
			continue;
		}
		/* BGR bytes: a white bar sweeping across colour gradients. */
		int length = mode.width * mode.height * 3;
		rgb = realloc(rgb, length);
		int bar = (int) (f * 8 % mode.width);
		for (int y = 0; y < mode.height; y++) {
			for (int x = 0; x < mode.width; x++) {
				uint8_t *p = rgb + (y * mode.width + x) * 3;
				int lit = x >= bar && x < bar + 32;
				p[0] = lit ? 255 : (uint8_t) (x * 255 / mode.width);
				p[1] = lit ? 255 : (uint8_t) (y * 255 / mode.height);
				p[2] = lit ? 255 : (uint8_t) (f * 4);
			}
		}
		cb(rgb, length);
	}
	free(jpeg);
	free(rgb);
	return NULL;
}

void startCapture(int index) {
	pthread_mutex_lock(&lock);
	if (index == 0 && opened && !capturing) {
		capturing = 1;
		pthread_create(&thread, NULL, capture_loop, NULL);
	}
	pthread_mutex_unlock(&lock);
}

void stopCapture(int index) {
	pthread_mutex_lock(&lock);
	int was = index == 0 && capturing;
	capturing = 0;
	pthread_mutex_unlock(&lock);
	if (was && !pthread_equal(thread, pthread_self())) pthread_join(thread, NULL);
}

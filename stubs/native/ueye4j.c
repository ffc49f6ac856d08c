/*
 * Stand-in for the uEye camera library "uEye4J" (no uEye camera or driver on this machine).
 * It provides the 19 functions that domain/ueye/UEye4J declares and acts as one simulated 8-bit
 * grey camera: a name, a pixel clock list, frame time (fps), exposure and gain ranges and values,
 * and an area of interest that sets the frame size. captureFrame waits for the next frame time
 * and draws a moving pattern whose brightness follows exposure and gain.
 * Built by stubs/build.sh into libcache/ueye/<platform>/, where DynamicLibs (UeyeLibrary) loads it.
 */
#include <math.h>
#include <pthread.h>
#include <stdint.h>
#include <string.h>
#include <time.h>

#define SENSOR_W 752
#define SENSOR_H 480
#define MIN_W 32
#define MIN_H 32
#define STEP_W 4
#define STEP_H 2

typedef struct {
	int open, capturing;
	int x, y, w, h;
	int clock;          /* MHz */
	double fps;
	double exposure;    /* ms */
	int gain, gamma;
	long frame;
	struct timespec due;
} camera_t;

static const int clocks[] = { 5, 10, 20, 24, 30, 35, 40, 0 };
static camera_t cam;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

/* Shortest frame time in seconds: every pixel of the area, plus blanking, at the pixel clock. */
static double min_frame_time(void) {
	return (double) (cam.w + 64) * (cam.h + 32) / (cam.clock * 1e6);
}

/* Keeps fps inside the frame time range and the exposure inside the frame time. */
static void clamp_timing(void) {
	double max_fps = 1.0 / min_frame_time();
	if (cam.fps > max_fps) cam.fps = max_fps;
	if (cam.fps < 1.0) cam.fps = 1.0;
	if (cam.exposure > 1000.0 / cam.fps) cam.exposure = 1000.0 / cam.fps;
	if (cam.exposure < 0.05) cam.exposure = 0.05;
}

static int valid(void *handle) {
	return handle == &cam && cam.open;
}

void *findAvailableCamera(void) {
	void *handle = NULL;
	pthread_mutex_lock(&lock);
	if (!cam.open) {
		memset(&cam, 0, sizeof cam);
		cam.open = 1;
		cam.w = SENSOR_W;
		cam.h = SENSOR_H;
		cam.clock = 30;
		cam.fps = 25.0;
		cam.exposure = 10.0;
		cam.gamma = 100;
		clamp_timing();
		handle = &cam;
	}
	pthread_mutex_unlock(&lock);
	return handle;
}

void closeCamera(void *handle) {
	pthread_mutex_lock(&lock);
	if (handle == &cam) cam.open = cam.capturing = 0;
	pthread_mutex_unlock(&lock);
}

void startCapture(void *handle) {
	pthread_mutex_lock(&lock);
	if (valid(handle) && !cam.capturing) {
		cam.capturing = 1;
		clock_gettime(CLOCK_MONOTONIC, &cam.due);
	}
	pthread_mutex_unlock(&lock);
}

void stopCurrentCapture(void *handle) {
	pthread_mutex_lock(&lock);
	if (valid(handle)) cam.capturing = 0;
	pthread_mutex_unlock(&lock);
}

/* Fills the buffer with one frame of the current area (width x height bytes); false when the
 * camera is not capturing. */
int captureFrame(void *handle, uint8_t *buffer) {
	struct timespec due;
	pthread_mutex_lock(&lock);
	if (!valid(handle) || !cam.capturing) {
		pthread_mutex_unlock(&lock);
		struct timespec pause = { 0, 10000000 };
		nanosleep(&pause, NULL);
		return 0;
	}
	int w = cam.w, h = cam.h;
	/* The next frame is one period after the last, or now when capture fell behind. */
	struct timespec now;
	clock_gettime(CLOCK_MONOTONIC, &now);
	cam.due.tv_nsec += (long) (1e9 / cam.fps);
	cam.due.tv_sec += cam.due.tv_nsec / 1000000000;
	cam.due.tv_nsec %= 1000000000;
	if (now.tv_sec > cam.due.tv_sec || (now.tv_sec == cam.due.tv_sec && now.tv_nsec > cam.due.tv_nsec))
		cam.due = now;
	due = cam.due;
	pthread_mutex_unlock(&lock);

	clock_nanosleep(CLOCK_MONOTONIC, TIMER_ABSTIME, &due, NULL);

	pthread_mutex_lock(&lock);
	if (!valid(handle) || !cam.capturing) {
		pthread_mutex_unlock(&lock);
		return 0;
	}
	long f = cam.frame++;
	double level = cam.exposure / 10.0 * (1.0 + cam.gain / 100.0);
	int ox = cam.x, oy = cam.y;
	pthread_mutex_unlock(&lock);

	/* Diagonal stripes drifting along the sensor, plus a bright square circling its centre. */
	int sx = SENSOR_W / 2 + (int) (SENSOR_W / 4 * cos(f * 0.05));
	int sy = SENSOR_H / 2 + (int) (SENSOR_H / 4 * sin(f * 0.05));
	for (int y = 0; y < h; y++) {
		for (int x = 0; x < w; x++) {
			int px = x + ox, py = y + oy;
			double v = ((px + py + 4 * f) / 32) % 2 ? 120 : 40;
			if (px > sx - 40 && px < sx + 40 && py > sy - 40 && py < sy + 40) v = 220;
			v *= level;
			buffer[y * w + x] = v > 255 ? 255 : (uint8_t) v;
		}
	}
	return 1;
}

void getPixelClockRange(void *handle, int *list) {
	(void) handle;
	for (int i = 0; clocks[i] > 0; i++) list[i] = clocks[i];
}

void setPixelClock(void *handle, int clock) {
	pthread_mutex_lock(&lock);
	if (valid(handle)) {
		for (int i = 0; clocks[i] > 0; i++)
			if (clocks[i] == clock) cam.clock = clock;
		clamp_timing();
	}
	pthread_mutex_unlock(&lock);
}

/* Frame time range in seconds: shortest, longest, step. */
void getFpsRange(void *handle, double *range) {
	pthread_mutex_lock(&lock);
	if (valid(handle)) {
		range[0] = min_frame_time();
		range[1] = 1.0;
		range[2] = 0.0001;
	}
	pthread_mutex_unlock(&lock);
}

double setFps(void *handle, double fps) {
	pthread_mutex_lock(&lock);
	if (valid(handle)) {
		cam.fps = fps;
		clamp_timing();
	}
	double result = cam.fps;
	pthread_mutex_unlock(&lock);
	return result;
}

double getCurrentFps(void *handle) {
	(void) handle;
	return cam.fps;
}

void getCameraName(void *handle, char *name) {
	(void) handle;
	strcpy(name, "StandIn-M");
}

/* Exposure range in ms: up to the current frame time. */
void getExposureRange(void *handle, double *range) {
	(void) handle;
	pthread_mutex_lock(&lock);
	range[0] = 0.05;
	range[1] = 1000.0 / cam.fps;
	range[2] = 0.05;
	pthread_mutex_unlock(&lock);
}

void setExposure(void *handle, double exposure) {
	pthread_mutex_lock(&lock);
	if (valid(handle)) {
		cam.exposure = exposure;
		clamp_timing();
	}
	pthread_mutex_unlock(&lock);
}

double getCurrentExposure(void *handle) {
	(void) handle;
	return cam.exposure;
}

void setGamma(void *handle, int gamma) {
	if (valid(handle)) cam.gamma = gamma;
}

void setGain(void *handle, int gain) {
	if (valid(handle)) cam.gain = gain < 0 ? 0 : gain > 100 ? 100 : gain;
}

int getGain(void *handle) {
	(void) handle;
	return cam.gain;
}

/* x, y, width, height, then min width, min height, max width, max height, width step,
 * height step. */
void aoiInfo(void *handle, int *info) {
	(void) handle;
	pthread_mutex_lock(&lock);
	int values[10] = { cam.x, cam.y, cam.w, cam.h, MIN_W, MIN_H, SENSOR_W, SENSOR_H, STEP_W, STEP_H };
	pthread_mutex_unlock(&lock);
	memcpy(info, values, sizeof values);
}

/* x, y, width, height; sizes are rounded down to the steps and the area kept on the sensor. */
void setAoi(void *handle, int *aoi) {
	pthread_mutex_lock(&lock);
	if (valid(handle)) {
		int w = aoi[2] / STEP_W * STEP_W, h = aoi[3] / STEP_H * STEP_H;
		cam.w = w < MIN_W ? MIN_W : w > SENSOR_W ? SENSOR_W : w;
		cam.h = h < MIN_H ? MIN_H : h > SENSOR_H ? SENSOR_H : h;
		cam.x = aoi[0] < 0 ? 0 : aoi[0] > SENSOR_W - cam.w ? SENSOR_W - cam.w : aoi[0];
		cam.y = aoi[1] < 0 ? 0 : aoi[1] > SENSOR_H - cam.h ? SENSOR_H - cam.h : aoi[1];
		clamp_timing();
	}
	pthread_mutex_unlock(&lock);
}

/* Stand-in for the Livox scanner library (a device): replays the scan file named by LIVOX_SCAN_FILE, "x y z intensity" a line in millimetres. */
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>

static FILE *scan;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

int StopScanner(void)
{
	pthread_mutex_lock(&lock);
	if (scan) {
		fclose(scan);
		scan = NULL;
	}
	pthread_mutex_unlock(&lock);
	return 0;
}

int StartScanner(void)
{
	const char *name = getenv("LIVOX_SCAN_FILE");
	int ok;

	StopScanner();
	if (!name)
		return -1;
	pthread_mutex_lock(&lock);
	scan = fopen(name, "r");
	ok = scan != NULL;
	pthread_mutex_unlock(&lock);
	return ok ? 0 : -1;
}

int GetScannedPoints(int *points, int max)
{
	char line[256];
	int n = 0;

	pthread_mutex_lock(&lock);
	while (scan && points && n < max && fgets(line, sizeof line, scan)) {
		int *p = points + n * 4;
		if (sscanf(line, "%d %d %d %d", &p[0], &p[1], &p[2], &p[3]) == 4)
			n++;
	}
	pthread_mutex_unlock(&lock);
	return n;
}

/* Stand-in for the ReCap writer library (RCPLibrary): writes the points it is given to <folder><name>.rcp as text. */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static FILE *out;

void endSave(void)
{
	if (out) {
		fclose(out);
		out = NULL;
	}
}

void saveFile(const char *projectPath, const char *newFilePath, long long length)
{
	size_t n = strlen(projectPath);
	char *path = malloc(n + strlen(newFilePath) + 5);

	endSave();
	if (!path)
		return;
	strcpy(path, projectPath);
	if (n > 0 && path[n - 1] == '\\')
		path[n - 1] = '/';
	strcat(path, newFilePath);
	strcat(path, ".rcp");
	out = fopen(path, "w");
	free(path);
	if (out)
		fprintf(out, "RCP %lld\n", length);
}

void writePoints(double *p, signed char *c, int length)
{
	int i;

	if (!out || !p || !c)
		return;
	for (i = 0; i < length; i++, p += 3, c += 5)
		fprintf(out, "%.15g %.15g %.15g %d %d %d %d %d\n", p[0], p[1], p[2],
			(unsigned char)c[0], (unsigned char)c[1], (unsigned char)c[2], (unsigned char)c[3], (unsigned char)c[4]);
}

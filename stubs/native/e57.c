/* Stand-in for the E57 writer library (libE57Java): writes the points it is given to the named file as text. */
#include <stdio.h>

static FILE *out;

void closeWriter(void)
{
	if (out) {
		fclose(out);
		out = NULL;
	}
}

void openWriter(const char *fileName, long long length, double x, double y, double z)
{
	closeWriter();
	out = fopen(fileName, "w");
	if (out)
		fprintf(out, "E57 %lld %.15g %.15g %.15g\n", length, x, y, z);
}

void writeData(int dataLength, void *data, void *colData)
{
	const double *p = data;
	const unsigned char *c = colData;
	int i;

	if (!out || !p || !c)
		return;
	for (i = 0; i < dataLength; i++, p += 3, c += 4)
		fprintf(out, "%.15g %.15g %.15g %d %d %d %d\n", p[0], p[1], p[2], c[0], c[1], c[2], c[3]);
}

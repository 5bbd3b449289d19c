/*
 * Stands in for the native library "ceres-jni" (a Ceres-solver based fit), which can't be had:
 * com.cynovik.museum.beacon.Solver.solve(double[] data, double[] result).
 *
 * data:   4 doubles per beacon of the floor: x, y, measured distance, max distance. A beacon counts
 *         only when its distance is below its max distance.
 * result: [0], [1] the start point in, the fitted point out; [2] out: the cost, half the sum of the
 *         squared residuals (distance from the point to the beacon minus the measured distance).
 *
 * The fit is a Levenberg-Marquardt least-squares of those residuals from the start point. With no
 * beacon that counts, the point stays and the cost is 0.
 */
#include <jni.h>
#include <math.h>

#define MAX_ITERATIONS 50
#define FUNCTION_TOLERANCE 1e-6
#define STEP_TOLERANCE 1e-8

static double cost_at(const double *data, int beacons, double x, double y) {
    double cost = 0;
    for (int i = 0; i < beacons; ++i) {
        const double *b = data + 4 * i;
        if (b[2] < b[3]) {
            double r = hypot(x - b[0], y - b[1]) - b[2];
            cost += 0.5 * r * r;
        }
    }
    return cost;
}

static void fit(const double *data, int beacons, double *result) {
    double x = result[0], y = result[1];
    double cost = cost_at(data, beacons, x, y);
    double lambda = 1e-4;

    for (int iteration = 0; iteration < MAX_ITERATIONS && cost > 0; ++iteration) {
        /* normal equations of the linearised residuals: (J'J + lambda diag(J'J)) step = -J'r */
        double a = 0, b = 0, c = 0, gx = 0, gy = 0;
        for (int i = 0; i < beacons; ++i) {
            const double *p = data + 4 * i;
            if (!(p[2] < p[3])) {
                continue;
            }
            double dx = x - p[0], dy = y - p[1];
            double range = hypot(dx, dy);
            if (range < 1e-12) {
                continue; /* on the beacon: no direction to move in for this one */
            }
            double jx = dx / range, jy = dy / range, r = range - p[2];
            a += jx * jx;
            b += jx * jy;
            c += jy * jy;
            gx += jx * r;
            gy += jy * r;
        }

        int accepted = 0;
        while (!accepted && lambda < 1e10) {
            double da = a * (1 + lambda) + 1e-12, dc = c * (1 + lambda) + 1e-12;
            double det = da * dc - b * b;
            double sx = (-gx * dc + gy * b) / det;
            double sy = (-gy * da + gx * b) / det;
            double next = cost_at(data, beacons, x + sx, y + sy);
            if (next < cost) {
                double decrease = cost - next;
                x += sx;
                y += sy;
                cost = next;
                lambda = fmax(lambda / 3, 1e-12);
                accepted = 1;
                if (decrease < FUNCTION_TOLERANCE * (cost + decrease) || hypot(sx, sy) < STEP_TOLERANCE) {
                    iteration = MAX_ITERATIONS;
                }
            } else {
                lambda *= 4;
            }
        }
        if (!accepted) {
            break;
        }
    }

    result[0] = x;
    result[1] = y;
    result[2] = cost;
}

JNIEXPORT void JNICALL Java_com_cynovik_museum_beacon_Solver_solve(JNIEnv *env, jclass solver,
                                                                    jdoubleArray data, jdoubleArray result) {
    (void) solver;
    jsize beacons = (*env)->GetArrayLength(env, data) / 4;
    jdouble *values = (*env)->GetDoubleArrayElements(env, data, NULL);
    jdouble *point = (*env)->GetDoubleArrayElements(env, result, NULL);
    if (values != NULL && point != NULL) {
        fit(values, beacons, point);
    }
    if (point != NULL) {
        (*env)->ReleaseDoubleArrayElements(env, result, point, 0);
    }
    if (values != NULL) {
        (*env)->ReleaseDoubleArrayElements(env, data, values, JNI_ABORT);
    }
}

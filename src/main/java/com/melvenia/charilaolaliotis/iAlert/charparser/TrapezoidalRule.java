package com.melvenia.charilaolaliotis.iAlert.charparser;

public class TrapezoidalRule
{

    // Standard normal probability density
    static double f(double x)
    {
        return Math.exp(-(x*x)/2)/Math.sqrt(2*Math.PI);
    }

    // Function to evaluate the given definite
    // integral using trapezoidal rule
    static double integrate(double min,
                     double max,
                     int N)
    {
        // Endpoints weigh half and interior points full. N must be at least 1; e.g. N=4 over [0,2]
        // gives h=0.5 and samples 0.5, 1, 1.5.
        double h = (max - min) / N;
        double ans = (f(min) +
                f(max)) * 0.5;

        for (int i = 1; i < N; ++i)
        {
            ans += f(i * h + min);
        }
        return ans * h;
    }
}

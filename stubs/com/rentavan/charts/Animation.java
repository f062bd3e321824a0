// Stand-in for the outside chart library (no registry serves it): a step-by-step animation.
package com.rentavan.charts;

interface Animation {

    void advance(long dt);

    void reset();
}

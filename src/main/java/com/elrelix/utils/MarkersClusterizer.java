/*
 * Groups map markers that sit close together on screen, keeping one marker per group visible and
 * hiding the rest. Marker positions are projected to screen pixels on the calling thread and
 * handed to an AsyncTask. Its background step builds the groups in one greedy pass. Its
 * post-execute step changes visibility and titles. The interval is passed through a static field.
 */
package com.elrelix.utils;

import android.graphics.Point;
import android.os.AsyncTask;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.concurrent.ExecutionException;

/**
 * Implémentation basique du clusturing de marqueurs.
 * 
 * Il suffit d'appeler clusterMarkers pour bénéficier de cette fonctionnalité.
 * 
 */
public class MarkersClusterizer {

    /**
     * Static so the nested task can read it. It is set by each clusterMarkers call, so overlapping
     * calls share the latest value.
     */
    private static int interval;

    /**
     * Regroupe markers selon l'interval définie.
     */
    public static LinkedHashMap<Point, ArrayList<Marker>> clusterMarkers(final GoogleMap map,
            final ArrayList<Marker> markers,
            final int interval) throws ExecutionException, InterruptedException {

        // Stored before the task starts so doInBackground sees this call's interval.
        MarkersClusterizer.interval = interval;

        AsyncTask<LinkedHashMap<Marker, Point>, Void,
                LinkedHashMap<Point, ArrayList<Marker>>> task = new CheckMarkersTask();
        // The projection reflects the current camera, so the interval is measured in screen pixels
        // and the groups change with zoom.
        Projection projection = map.getProjection();
        LinkedHashMap<Marker, Point> pointLinkedHashMap = new LinkedHashMap<Marker, Point>();

        for (Marker m : markers) {
            // LinkedHashMap keeps the input order, and that order decides which marker founds each
            // group and becomes its visible head.
            pointLinkedHashMap.put(m, projection.toScreenLocation(m.getPosition()));
        }

        task.execute(pointLinkedHashMap);
        // get blocks the calling thread until doInBackground returns the groups; the visibility
        // and title changes run afterwards in onPostExecute on the main thread.
        return task.get();
    }

    private static class CheckMarkersTask extends AsyncTask<LinkedHashMap<Marker, Point>, Void,
            LinkedHashMap<Point, ArrayList<Marker>>> {

        /**
         * Trouver la distance séparant deux points
         *
         * @param x1 coordonnée x du point 1
         * @param y1 coordonnée y du point 1
         * @param x2 coordonnée x du point 2
         * @param y2 coordonnée y du point 2
         * @return la distance entre les deux points
         */
        private double findDistance(float x1, float y1, float x2, float y2) {
            float x = x2 - x1;
            float y = y2 - y1;

            return Math.sqrt(x * x + y * y);
        }

        @Override
        protected LinkedHashMap<Point, ArrayList<Marker>> doInBackground(
                LinkedHashMap<Marker, Point>... params) {

            // Greedy single pass: each marker joins the nearest existing group center within the
            // interval, otherwise it starts a group centered on its own point, and centers never
            // move. With interval 50, markers at (0,0), (30,40) and (100,0) give distances 50 and
            // 100, so the first two group and the third starts its own group.
            LinkedHashMap<Point, ArrayList<Marker>> clusters = new LinkedHashMap<Point, ArrayList<Marker>>();
            LinkedHashMap<Marker, Point> points = params[0];

            for (Marker m : points.keySet()) {
                Point mPoint = points.get(m);

                Point foundPoint = null;
                // -1 marks that no candidate within range has been found yet, so the first
                // in-range distance is always taken.
                double nearest = -1;
                for (Point clusterPoint : clusters.keySet()) {
                    double distance = findDistance(mPoint.x, mPoint.y, clusterPoint.x, clusterPoint.y);

                    if (distance <= interval) {
                        // plus petite distance
                        if (distance < nearest || nearest == -1) {
                            nearest = distance;
                            foundPoint = clusterPoint;
                        }
                    }
                }

                if (foundPoint != null) {
                    clusters.get(foundPoint).add(m);
                } else {
                    ArrayList<Marker> cluster = new ArrayList<Marker>();
                    cluster.add(m);
                    // The founding marker's screen point becomes the group key and stays its
                    // center for all later markers.
                    clusters.put(mPoint, cluster);
                }
            }

            return clusters;
        }

        @Override
        protected void onPostExecute(LinkedHashMap<Point, ArrayList<Marker>> result) {
            for (Point point : result.keySet()) {
                ArrayList<Marker> markers = result.get(point);

                // first in marker is visible
                Marker m = markers.get(0);
                // The first marker in each group is always shown, so every group stays represented
                // on the map.
                m.setVisible(true);


                if(markers.size() > 1) {
                    // A group's head shows a count title, while a lone marker gets its snippet
                    // copied into its title.
                    m.setTitle(String.format("Ici : %d points", markers.size()));
                }else{
                    m.setTitle(m.getSnippet());
                }

                for(int j = 1; j < markers.size(); j++) {
                    markers.get(j).setVisible(false);
                    // Hidden members also get the count title, matching the head.
                    markers.get(j).setTitle(String.format("Ici : %d points", markers.size()));
                }
            }
        }
    }
}

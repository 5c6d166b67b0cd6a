/*
 * Read by MLTaskGuesser.guessModeling, which also records the constant's name.
 */
package com.daltetra.dip.analysis.ml.clustering.guess;

/**
 * Which algorithms the guess of a clustering task enables: k-means alone, or k-means with a Gaussian mixture.
 */
public enum ClusteringGuessPolicy {
    KMEANS, MIXED
}

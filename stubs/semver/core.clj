;; Stand-in for the semver library, which no registry here serves: checks and compares semantic
;; version strings (MAJOR.MINOR.PATCH with an optional -pre-release and +build part).
(ns semver.core
  (:require [clojure.string :as str]))

(def ^:private pattern #"^(0|[1-9]\d*)\.(0|[1-9]\d*)\.(0|[1-9]\d*)(?:-([0-9A-Za-z.-]+))?(?:\+[0-9A-Za-z.-]+)?$")

(defn valid? [version]
  (boolean (and (string? version) (re-matches pattern version))))

(defn- compare-identifier [a b]
  (let [num? #(re-matches #"\d+" %)]
    (cond (and (num? a) (num? b)) (compare (parse-long a) (parse-long b))
          (num? a) -1
          (num? b) 1
          :else (compare a b))))

(defn- compare-pre-release [a b]
  (cond (= a b) 0
        (nil? a) 1
        (nil? b) -1
        :else (let [as (str/split a #"\.") bs (str/split b #"\.")]
                (or (first (remove zero? (map compare-identifier as bs)))
                    (compare (count as) (count bs))))))

(defn compare-strings
  "Compares two valid version strings by semantic version precedence: -1, 0 or 1."
  [a b]
  (let [[_ a1 a2 a3 a-pre] (re-matches pattern a)
        [_ b1 b2 b3 b-pre] (re-matches pattern b)
        c (or (first (remove zero? (map #(compare (parse-long %1) (parse-long %2)) [a1 a2 a3] [b1 b2 b3])))
              (compare-pre-release a-pre b-pre))]
    (Integer/signum (int c))))

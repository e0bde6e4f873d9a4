;; Sorts a response collection by one field, found under its camelCase key or its kebab-case form.
(ns ixravan.features.api-reborn.routes.sorting
  "Sorts the collection under one key of a response map by the sort query param: a field name,
  prefixed with - for descending order. Items lacking the field go last."
  (:require [clojure.string :as str]))

(defn- field-value [item field]
  (let [kebab (keyword (str/replace field #"([a-z0-9])([A-Z])" #(str (% 1) "-" (str/lower-case (% 2)))))]
    ;; sort=createdAt tries :createdAt first, then :created-at.
    (get item (keyword field) (get item kebab))))

(defn sort-by-param [m k {:keys [sort]}]
  (if (str/blank? sort)
    m
    (let [desc? (str/starts-with? sort "-")
          field (cond-> sort desc? (subs 1))
          order (fn [a b] (cond (nil? a) (if (nil? b) 0 1)
                                (nil? b) -1
                                desc? (compare b a)
                                :else (compare a b)))]
      (update m k #(vec (sort-by (fn [item] (field-value item field)) order %))))))

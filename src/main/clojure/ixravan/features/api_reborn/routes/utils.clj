;; Shared route helpers: response builders, accessors for the coerced path, query and body params,
;; and page wrappers that chain time filtering, sorting and pagination over one collection of a
;; response map.
(ns ixravan.features.api-reborn.routes.utils
  (:require [ixravan.features.api.auth :as api-auth]
            [ixravan.features.api-reborn.routes.pagination :as pagination]
            [ixravan.features.api-reborn.routes.sorting :as sorting]
            [ixravan.features.api-reborn.routes.time-filter :as time-filter]))

(defn ok [body] {:status 200 :body body})

(defn created [body] {:status 201 :body body})

(defn path-params [request] (get-in request [:parameters :path]))

(defn path-param [k request] (get (path-params request) k))

(defn query-params [request] (get-in request [:parameters :query]))

(defn body-params [request] (get-in request [:parameters :body]))

(defn- as-map
  "A bare collection is put under k; a map is taken as is."
  [coll-or-map k]
  ;; Lets handlers return either a bare list or a map that already holds the list alongside other
  ;; fields.
  (if (map? coll-or-map) coll-or-map {k coll-or-map}))

(defn page [coll-or-map k request]
  (ok (pagination/paginate (as-map coll-or-map k) k (query-params request))))

(defn sorted-page [coll-or-map k request]
  (let [qp (query-params request)]
    (ok (-> (as-map coll-or-map k) (sorting/sort-by-param k qp) (pagination/paginate k qp)))))

(defn time-series-page [coll-or-map k date-key request]
  (let [qp (query-params request)]
    (ok (-> (as-map coll-or-map k)
            (time-filter/filter-by-time k date-key qp)
            (sorting/sort-by-param k qp)
            ;; Filter, then sort, then page: the offsets in page tokens count positions in the
            ;; filtered, sorted list.
            (pagination/paginate k qp)))))

;; Admin routes require the global api.admin privilege; per-project privileges don't count.
(def wrap-authorize-admin (api-auth/->wrap-authorize-global "api.admin"))

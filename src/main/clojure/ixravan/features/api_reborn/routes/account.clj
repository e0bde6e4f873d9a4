;; Returns the caller's own identity as the auth component sees it, limited to a few fields and
;; camelCased by the route middleware.
(ns ixravan.features.api-reborn.routes.account
  "The caller's own account and user, from the auth component."
  (:require [ixravan.features.api.core :as api-core]
            [ixravan.features.api-reborn.middleware :as mw]
            [ixravan.features.api-reborn.routes.utils :refer [ok]]
            [ixravan.features.components.auth :as auth]))

(def sub-routes
  ["/account" {:middleware [mw/wrap-camel-response] :tags ["account"]}
   ["" {:get {:summary "The account and user of the caller's token"
              :handler (fn [{:keys [system] :as req}]
                         (ok (-> (auth/user (api-core/api-auth system) req)
                                 (select-keys [:account-id :user-id :identity :scopes :privileges])
                                 ;; Sorting keeps the order stable between calls. vec turns the
                                 ;; sorted seq back into a vector, and a missing list becomes [].
                                 (update :scopes (comp vec sort))
                                 (update :privileges (comp vec sort)))))
              :responses {200 {:body [:ref "Account"]}}}}]])

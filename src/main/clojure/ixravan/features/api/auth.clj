;; Builds Ring middleware that looks up the user through the auth component, reached via the system
;; map carried on the request. wrap-authenticated answers 401 when no user is found; the scope and
;; privilege wrappers answer 403. authorized-by is the shared shape: a predicate over the user and
;; the request.
(ns ixravan.features.api.auth
  "Authentication and authorization middleware over the auth component's users."
  (:require [ixravan.features.api.core :as api-core]
            [ixravan.features.components.auth :as auth]))

(defn- request-user [request]
  (auth/user (api-core/api-auth (:system request)) request))

(defn- forbidden [message]
  {:status 403 :body {:error message}})

(defn wrap-authenticated [handler]
  (fn [request]
    (if (request-user request)
      (handler request)
      {:status 401 :body {:error "Missing or unknown bearer token"}})))

(defn ->wrap-validate-scope [scopes]
  (fn [handler]
    (fn [request]
      ;; Passes when the user holds any one of the given scopes. With no user there are no scopes,
      ;; so the request is refused. The message names only the first scope.
      (if (some (set (:scopes (request-user request))) scopes)
        (handler request)
        (forbidden (str "The token lacks the scope: " (first scopes)))))))

(defn authorized-by
  "Middleware passing the requests for which (allowed? user request) holds; others answer 403."
  [allowed? privilege]
  (fn [handler]
    (fn [request]
      (if (allowed? (request-user request) request)
        (handler request)
        (forbidden (str "Missing privilege: " privilege))))))

(defn has-global? [user privilege]
  ;; Only the user's global :privileges are checked here, never the per-project ones.
  (contains? (set (:privileges user)) privilege))

(defn ->wrap-authorize-global [privilege]
  (authorized-by (fn [user _] (has-global? user privilege)) privilege))

(defn ->wrap-authorize-some
  "Passes when the user holds the privilege globally or for some project."
  [privilege]
  (authorized-by (fn [user _]
                   (or (has-global? user privilege)
                       ;; Each value of :project-privileges is a collection of privileges. Holding
                       ;; the privilege in any one project is enough, whichever project the request
                       ;; concerns.
                       (some #(contains? (set %) privilege) (vals (:project-privileges user)))))
                 privilege))

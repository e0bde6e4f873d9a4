;; Builds the reitit route tree for the safeguards API, covering project-scoped PR and MCP
;; endpoints and the user and organization MCP endpoints. Each handler reads path and query
;; parameters from the request and hands them, with the request's `:system` and a shared
;; `response-config` map, to the `pr` or `mcp` namespace, which does the work and builds the
;; response. `sub-routes` is the entry point: it chooses the authorization middleware and joins
;; both route groups into one vector. Every group wraps its responses with `wrap-camel-response`.
(ns ixravan.features.api-reborn.routes.safeguards
  (:require [ixravan.features.api-reborn.middleware :as middleware]
            [ixravan.features.api-reborn.routes.utils :as route-utils]
            [ixravan.features.api-reborn.schemas.safeguards :as schemas]
            [ixravan.features.api-reborn.safeguards.mcp :as mcp]
            [ixravan.features.api-reborn.safeguards.pr :as pr]
            [ixravan.features.api.auth :as api-auth]
            [ixravan.features.api.privileges :as privileges]
            [ixravan.features.util.api :as api-utils]))

;; Used when the request has no `pageSize` query parameter.
(def ^:private default-page-size 100)

;; Response builders that the `pr` and `mcp` functions receive through each handler, so those
;; functions can produce HTTP responses without depending on this namespace.
(def response-config
  {:ok route-utils/ok
   :not-found api-utils/not-found
   :paginated-list-result (fn [items {:keys [page page-limit list-kw processing-fn]}]
                            ;; The division yields a ratio and is rounded up. For example, 250
                            ;; items with a page-limit of 100 give 5/2, which `ceil` turns into 3
                            ;; pages.
                            (let [max-pages (int (Math/ceil (/ (count items) page-limit)))]
                              ;; Asking for a page past the last one is a 404 only when data
                              ;; exists. With no items, max-pages is 0 and any page returns 200
                              ;; with an empty list.
                              (if (and (seq items) (> page max-pages))
                                (api-utils/not-found (format "There's no data for the given page: %d" page))
                                ;; The list goes under whatever key the caller passes as `list-kw`,
                                ;; and each item is transformed by `processing-fn`.
                                (route-utils/ok {:page page
                                                 :max-pages max-pages
                                                 list-kw (mapv processing-fn
                                                               ;; Pages are 1-based. Page 2 with a limit of 100
                                                               ;; skips the first 100 items and returns the next
                                                               ;; 100.
                                                               (take page-limit
                                                                     (drop (* (dec page) page-limit) items)))}))))})

(defn- page-options
  [request]
  ;; Turns the camelCase query parameters into the kebab-case options that the service functions
  ;; read.
  (let [{:keys [page pageSize sortBy sortOrder period through cohort]} (route-utils/query-params request)]
    ;; Page and page size always get a value. The other keys are added only when they appear in the
    ;; query.
    (cond-> {:page (or page 1)
             :page-size (or pageSize default-page-size)}
      sortBy
      ;; The sort order defaults to ascending, but only when a sort field is given. Without
      ;; `sortBy`, a `sortOrder` parameter alone is ignored.
      (assoc :sort-by sortBy
             :sort-order (or sortOrder "asc"))

      period
      (assoc :period period)

      through
      (assoc :through through)

      cohort
      (assoc :cohort cohort))))

(defn- pr-options
  [request]
  ;; `merge` lets later maps win. Normalized paging options therefore override raw query keys of
  ;; the same name, and the raw camelCase keys such as `:pageSize` stay in the map alongside them.
  (merge {:project-id (route-utils/path-param :project-id request)}
         (route-utils/query-params request)
         (page-options request)))

(defn- pr-insights
  [response-config request]
  ;; The PR handlers share `pr-options`, so insights and outcomes receive the same option map.
  (pr/insights response-config
               (:system request)
               (pr-options request)))

(defn- pr-outcomes
  [response-config request]
  (pr/outcomes response-config
               (:system request)
               (pr-options request)))

(defn- project-insights
  [response-config request]
  ;; Project insights get the raw query parameters rather than paging options. The full request is
  ;; also passed, unlike the PR handlers.
  (mcp/insights-project response-config
                        (:system request)
                        request
                        (route-utils/path-param :project-id request)
                        (route-utils/query-params request)))

(defn- project-outcomes
  [response-config request]
  (mcp/outcomes-project response-config
                        (:system request)
                        request
                        ;; `page-options` is built first and the path's project id is attached
                        ;; afterwards. No query key can replace the project id here.
                        (assoc (page-options request)
                               :project-id (route-utils/path-param :project-id request))))

(defn- project-users
  [response-config request]
  (mcp/project-users response-config
                     (:system request)
                     request
                     (assoc (page-options request)
                            :project-id (route-utils/path-param :project-id request))))

(defn- user-insights
  [response-config request]
  ;; Takes no query options. Whatever it returns depends only on the system and the request.
  (mcp/insights-me response-config
                   (:system request)
                   request))

(defn- user-outcomes
  [response-config request]
  (mcp/outcomes-me response-config
                   (:system request)
                   request
                   (page-options request)))

(defn- organization-insights
  [response-config request]
  (mcp/insights-org response-config
                    (:system request)
                    request
                    (route-utils/query-params request)))

(defn- organization-outcomes
  [response-config request]
  (mcp/outcomes-org response-config
                    (:system request)
                    request
                    (page-options request)))

(defn- organization-users
  [response-config request]
  (mcp/org-users response-config
                 (:system request)
                 request
                 (page-options request)))

;; The PR routes always authorize with `project-privilege`. The MCP routes use the middleware
;; passed in, which `sub-routes` defaults to the same project check.
(defn- project-routes
  [project-privilege response-config project-mcp-middleware]
  [["/projects/{project-id}/safeguards"
    {:parameters {:path {:project-id :int}}
     :middleware [middleware/wrap-camel-response]}
    ["/pr/insights" {:get {:summary "Get project Code Health safeguard insights from PR analyses"
                           :tags ["safeguards"]
                           :middleware [(middleware/->wrap-authorize-project project-privilege)]
                           :parameters {:query schemas/date-query}
                           :handler (partial pr-insights response-config)
                           :responses {200 {:body [:ref "SafeguardsPrInsights"]}}}}]
    ["/pr/outcomes" {:get {:summary "Get project Code Health safeguard outcomes from PR analyses"
                           :tags ["safeguards"]
                           :middleware [(middleware/->wrap-authorize-project project-privilege)]
                           :parameters {:query schemas/pr-outcomes-query}
                           :handler (partial pr-outcomes response-config)
                           :responses {200 {:body [:ref "SafeguardsPrOutcomes"]}}}}]
    ["/mcp/insights" {:get {:summary "Get project MCP Code Health safeguard insights"
                            :tags ["safeguards"]
                            :middleware [project-mcp-middleware]
                            :parameters {:query schemas/mcp-insights-query}
                            :handler (partial project-insights response-config)
                            :responses {200 {:body [:ref "SafeguardsProjectMcpInsights"]}}}}]
    ["/mcp/outcomes" {:get {:summary "Get project MCP Code Health safeguard outcomes"
                            :tags ["safeguards"]
                            :middleware [project-mcp-middleware]
                            :parameters {:query schemas/page-query}
                            :handler (partial project-outcomes response-config)
                            :responses {200 {:body [:ref "SafeguardsProjectMcpOutcomes"]}}}}]
    ["/mcp/users" {:get {:summary "Get project MCP users with per-user safeguard insights"
                         :tags ["safeguards"]
                         :middleware [project-mcp-middleware]
                         :parameters {:query schemas/mcp-project-users-query}
                         :handler (partial project-users response-config)
                         :responses {200 {:body [:ref "SafeguardsProjectMcpUsers"]}}}}]]])

;; The `/me` routes add no authorization middleware of their own. The organization-wide routes
;; require the global `api.admin` privilege.
(defn- mcp-routes
  [response-config]
  [["/safeguards/mcp"
    {:middleware [middleware/wrap-camel-response]}
    ["/insights/me" {:get {:summary "Get MCP Code Health safeguard insights for the authenticated user"
                           :tags ["safeguards"]
                           :handler (partial user-insights response-config)
                           :responses {200 {:body [:ref "SafeguardsUserMcpInsights"]}}}}]
    ["/outcomes/me" {:get {:summary "Get MCP Code Health safeguard outcomes for the authenticated user"
                           :tags ["safeguards"]
                           :parameters {:query schemas/page-query}
                           :handler (partial user-outcomes response-config)
                           :responses {200 {:body [:ref "SafeguardsMcpOutcomes"]}}}}]
    ["/insights" {:get {:summary "Get organization MCP Code Health safeguard insights"
                        :tags ["safeguards"]
                        :middleware [(api-auth/->wrap-authorize-global "api.admin")]
                        :parameters {:query schemas/mcp-insights-query}
                        :handler (partial organization-insights response-config)
                        :responses {200 {:body [:ref "SafeguardsOrganizationMcpInsights"]}}}}]
    ["/outcomes" {:get {:summary "Get organization MCP Code Health safeguard outcomes"
                        :tags ["safeguards"]
                        :middleware [(api-auth/->wrap-authorize-global "api.admin")]
                        :parameters {:query schemas/page-query}
                        :handler (partial organization-outcomes response-config)
                        :responses {200 {:body [:ref "SafeguardsMcpOutcomes"]}}}}]
    ["/users" {:get {:summary "Get organization MCP users with per-user safeguard insights"
                     :tags ["safeguards"]
                     :middleware [(api-auth/->wrap-authorize-global "api.admin")]
                     :parameters {:query schemas/mcp-users-query}
                     :handler (partial organization-users response-config)
                     :responses {200 {:body [:ref "SafeguardsOrganizationUsers"]}}}}]]])

;; `project-privilege` defaults to project configuration read access.
(defn sub-routes
  [{:keys [project-privilege response-config project-mcp-middleware]
    :or {project-privilege privileges/project-configuration-read}}]
  ;; A caller-supplied MCP middleware replaces the project privilege check on the three project MCP
  ;; routes only.
  (let [effective-project-mcp-middleware (or project-mcp-middleware
                                             (middleware/->wrap-authorize-project project-privilege))]
    ;; `into` appends the MCP route group after the project route group in a single vector.
    (into (project-routes project-privilege response-config effective-project-mcp-middleware)
          (mcp-routes response-config))))

/*
 * Maps every request path under /discovery.svc/ onto behavior inherited from
 * AbstractODataController; the class adds no members of its own.
 */
package com.jaldeza.web.discovery.controller;

import com.jaldeza.odata.controller.AbstractODataController;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping(value = "/discovery.svc/**")
public class DiscoveryServiceController extends AbstractODataController {
}

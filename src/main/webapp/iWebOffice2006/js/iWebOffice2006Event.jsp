<%-- Stand-in: the event handlers of the iWebOffice 2006 editor control, a host program not rebuilt here.
     Pages of forms with an office control include this file; it adds nothing to them. --%>
